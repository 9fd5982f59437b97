/*
 * Closes the current interaction only while its tag still equals the captured tag, so a late run
 * leaves a newer interaction open.
 */
package com.valnolio.inthegametv

internal class HandleInteractionCompletedRunnable(private val overlay: ITGOverlayView, private val tag: Any?): Runnable {

	override fun run() {
		if (overlay.currentInteraction != null && overlay.currentInteraction?.tag == this.tag) {
			overlay.closeInteraction(overlay.currentInteraction!!)
		}
	}
}
