/*
 * Slices the timer sprite, when one is set, before the overlay starts.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.StreamerInfo

internal class PrepareOverlayCallback(
	private val startOverlay: (StreamerInfo?, DesignInfo?) -> Unit,
	private val overlay: ITGOverlayView): ((StreamerInfo?, DesignInfo?) -> Unit) {

	override fun invoke(streamerInfo: StreamerInfo?, designInfo: DesignInfo?) {
		// The streamer's own main slip timer settings win; the design info's are used only when
		// those are null.
		val timerSettings = (streamerInfo?.designs?.mainSlip?.timerSettings ?: designInfo?.mainSlip?.timerSettings)
		// With a sprite URL, startOverlay runs later from PrepareSlicesCallback; otherwise it runs
		// at once.
		if (timerSettings?.spriteImageURL?.isNotEmpty() == true) {
			timerSettings.prepareSlices(overlay.environment, PrepareSlicesCallback(overlay, startOverlay, streamerInfo, designInfo))
		} else {
			startOverlay(streamerInfo, designInfo)
		}
	}
}
