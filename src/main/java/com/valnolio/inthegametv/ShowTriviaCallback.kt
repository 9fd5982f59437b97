/*
 * Shows a fetched trivia unless it is answered and answered ones are hidden; a null trivia is only
 * logged.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log

import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Trivia

internal class ShowTriviaCallback(
	private val options: InteractionOptions,
	private val overlay: ITGOverlayView,
	private val id: String
): ((Trivia?) -> Unit) {

	override fun invoke(trivia: Trivia?) {
		if (trivia != null) {
			if (!options.hideAnswered || trivia.answer == null) {
				// Prizes from the channel trivia with the same id replace the question's, only
				// when non-empty.
				val promotions = overlay.channelInfo?.trivias?.firstOrNull { it.id == id }?.prizes
				if (promotions?.isNotEmpty() == true) {
					trivia.question.prizes = promotions
				}

				val activity = overlay.context as? Activity
				activity?.runOnUiThread {
					// Rechecked on the UI thread: if an interaction or animation started
					// meanwhile, the trivia is dropped.
					if (overlay.currentInteraction == null && !overlay.animating) {
						overlay.displayTrivia(trivia, options.time)
						// feedbackTime falls back to defaultAutoCloseTime.
						overlay.handleInteractionStart(options.pause, options.closeAfter, trivia.answer != null, options.feedbackTime ?: overlay.defaultAutoCloseTime, id)
					}
				}
			}
		} else {
			Log.e(overlay::class.simpleName, "Failed to get trivia information")
		}
	}
}
