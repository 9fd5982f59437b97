/*
 * Runnable that asks the overlay to display its close options.
 */
package com.valnolio.inthegametv

internal class CloseInteractionPrepareRunnable(private val overlay: ITGOverlayView): Runnable {

	override fun run() {
		overlay.displayCloseOptions()
	}
}
