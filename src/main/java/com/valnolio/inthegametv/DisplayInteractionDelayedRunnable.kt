/*
 * Runnable that calls the overlay's displayInteraction with the captured id, type, options and
 * simpleModule, passing true as the fourth argument.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.InteractionOptions

internal class DisplayInteractionDelayedRunnable(
	private val overlay: ITGOverlayView,
	private val id: String,
	private val type: String,
	private val options: InteractionOptions,
	private val simpleModule: String?): Runnable {

	override fun run() {
		overlay.displayInteraction(id, type, options, true, simpleModule)
	}
}
