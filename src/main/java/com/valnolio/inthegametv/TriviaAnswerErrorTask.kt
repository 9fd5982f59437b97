/*
 * Shows a trivia error on the current view only if it is a trivia view, always with the repeated
 * flag off.
 */
package com.valnolio.inthegametv
import com.valnolio.inthegametv.interaction.ITGTriviaView

class TriviaAnswerErrorTask(private val outer: TriviaAnswerCallback): Runnable {
    override fun run() {
        val currentView = outer.view.currentInteraction
        if (currentView is ITGTriviaView) {
            currentView.showError(false)
        }
    }
}
