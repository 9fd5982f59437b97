/*
 * Runs on the UI thread and shows the rating error, with the repeated flag, only if a rating view
 * is current.
 */
package com.valnolio.inthegametv
import com.valnolio.inthegametv.interaction.ITGRatingView

class RatingAnswerErrorTask(private val outer:RatingAnswerCallback, private val repeated: Boolean): Runnable {
    override fun run() {
        val currentInt = outer.view.currentInteraction
        if (currentInt is ITGRatingView) {
            currentInt.showError(repeated)
        }
    }
}
