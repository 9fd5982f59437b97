/*
 * Adapts a streamer-info callback to one that receives only the stream URL, which is null when the
 * info is null, and passes the error along.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.StreamerInfo

internal class ITGToolsGetVideoUrlLambda(
    private val callback: (String?, Throwable?) -> Unit
) : Function2<StreamerInfo?, Throwable?, Unit> {
    override fun invoke(info: StreamerInfo?, error: Throwable?) {
        callback.invoke(info?.stream_url, error)
    }
}
