/*
 * Runs on the UI thread and shows the poll answer error only if the overlay's current interaction
 * is still a poll view.
 */
package com.valnolio.inthegametv
import com.valnolio.inthegametv.interaction.ITGPollView

class PollAnswerErrorTask(private val outer:PollAnswerCallback, private val repeated: Boolean): Runnable {
    override fun run() {
        val currentInt = outer.view.currentInteraction
        if (currentInt is ITGPollView) {
            currentInt.showError(repeated)
        }
    }
}
