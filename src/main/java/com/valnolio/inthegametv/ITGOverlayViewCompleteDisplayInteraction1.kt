/*
 * Handles the result of a trivia fetch and, when a trivia arrived, shows it on the overlay with
 * the given options. Prizes injected under the same id in the overlay's channel info replace the
 * question's own prizes. Display runs on the activity's UI thread, and only when no interaction is
 * showing and nothing is animating.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Trivia

internal class ITGOverlayViewCompleteDisplayInteraction1(
    private val options: InteractionOptions,
    private val overlay: ITGOverlayView,
    private val id: String
) : Function2<Trivia?, Throwable?, Unit> {
    override fun invoke(challenge: Trivia?, error: Throwable?) {
        challenge?.let { challenge ->
            if (options.hideAnswered && challenge.answer != null) {
                return@invoke
            }
            val injectedPrizes = overlay.channelInfo?.trivias?.find {
                it.id == id
            }?.prizes
            // A missing or empty injected prize list keeps the prizes the fetched question already
            // had.
            if (injectedPrizes?.isNotEmpty() == true) {
                challenge.question.prizes = injectedPrizes
            }
            val activity: Activity? = overlay.context as? Activity
            activity?.runOnUiThread {
                if (overlay.currentInteraction == null && !overlay.animating) {
                    overlay.displayTrivia(challenge, options.time)
                    overlay.handleInteractionStart(
                        options.pause,
                        options.closeAfter,
                        challenge.answer != null,
                        options.feedbackTime
                            ?: overlay.defaultAutoCloseTime,
                        id
                    )
                }
            }
        } ?: run {
            Log.e(overlay::class.simpleName, "Failed to get trivia information")
        }
    }
}
