/*
 * Forwards a fetched design, with the stored streamer info, to prepareOverlay; a null design means
 * no call, whatever the throwable.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.StreamerInfo

internal class ChannelInfoDesignCallback(
	private val prepareOverlay: (StreamerInfo, DesignInfo) -> Unit,
	private val info: StreamerInfo
	): ((DesignInfo?, Throwable?) -> Unit) {

	override fun invoke(design: DesignInfo?, throwable: Throwable?) {
		design?.let {
			prepareOverlay(info, it)
		}
	}
}
