/*
 * Turns Retrofit's two StreamerInfo callbacks into one lambda that gets either the body or an
 * error, logging each failure first.
 */
package com.valnolio.inthegametv.network

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelInfoCallback internal constructor(private val callback: (channelInfo: StreamerInfo?, throwable: Throwable?) -> Unit) : Callback<StreamerInfo> {

    override fun onResponse(call: Call<StreamerInfo>, response: Response<StreamerInfo>) {
        // Only status 200 counts as success; other 2xx codes such as 204 go to the error branch.
        if (response.code() == 200) {
            callback.invoke(response.body(), null)
        } else {
            val tag = "ITGServiceManager"
            Log.e(tag, (response.code()).toString())
            Log.e(tag, (response.errorBody()?.toString() ?: "none"))
            // The exception's message is just the status code, for example "404".
            callback.invoke(null, Exception(response.code().toString()))
        }
    }

    override fun onFailure(call: Call<StreamerInfo>, t: Throwable) {
        val tag = "ITGServiceManager"
        Log.e(tag, (t.message ?: ""))
        Log.e(tag, (t.localizedMessage ?: ""))
        callback.invoke(null, t)
    }
}
