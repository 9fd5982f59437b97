/*
 * Runs on the UI thread and pushes the overlay's current points info into the interaction that is
 * showing, if there is one.
 */
package com.valnolio.inthegametv
import com.valnolio.inthegametv.interaction.ITGInteraction

class PollAnswerUpdateTask(private val outer: PollAnswerCallback): Runnable {
    override fun run() {
        val currentInt = outer.view.currentInteraction
        if (currentInt is ITGInteraction) {
            currentInt.updatePoints(outer.view.getCurrentPointsInfo())
        }
    }
}
