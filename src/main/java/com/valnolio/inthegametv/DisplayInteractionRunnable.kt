/*
 * Runnable that passes the captured id, type, options, simpleModule and possibly null trivia to
 * the overlay's completeDisplayInteraction; DisplayInteractionTimerTask posts it to the UI thread.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Trivia

internal class DisplayInteractionRunnable(
	private val overlay: ITGOverlayView,
	private val id: String,
	private val type: String,
	private val options: InteractionOptions,
	private val simpleModule: String?,
	private val triviaModel: Trivia?
	): Runnable {

	override fun run() {
		overlay.completeDisplayInteraction(id, type, options, simpleModule, triviaModel)
	}
}
