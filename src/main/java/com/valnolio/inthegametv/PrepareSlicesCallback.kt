/*
 * Replaces the overlay's timerSlices with the prepared slices, then starts the overlay with the
 * saved streamer and design info.
 */
package com.valnolio.inthegametv

import android.graphics.Bitmap

import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.StreamerInfo

internal class PrepareSlicesCallback(
	private val overlay: ITGOverlayView,
	private val startOverlay: (StreamerInfo?, DesignInfo?) -> Unit,
	private val streamerInfo: StreamerInfo?,
	private val designInfo: DesignInfo?): ((List<Bitmap>) -> Unit) {

	override fun invoke(slices: List<Bitmap>) {
		// Clearing first keeps slices from an earlier preparation out of the list.
		overlay.timerSlices.clear()
		overlay.timerSlices.addAll(slices)
		this.startOverlay(streamerInfo, designInfo)
	}
}
