/*
 * Runnable that asks the overlay to handle previous injections.
 */
package com.valnolio.inthegametv

internal class HandlePreviousInjectionsRunnable(private val overlay: ITGOverlayView): Runnable {

	override fun run() {
		overlay.handlePreviousInjections()
	}
}
