/*
 * Shows a trivia question on the overlay view only when the view is idle, then starts the
 * interaction's timing using the callback's options and id.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.Trivia

class CompleteDisplayInteractionTask(
    private val outer: TriviaCallback,
    private val trivia: Trivia) : Runnable {
    override fun run() {
        // While another interaction is showing or the view is animating, this run does nothing, so
        // the trivia is not shown.
        if(outer.view.currentInteraction == null && !outer.view.animating) {
            outer.view.displayTrivia(trivia, outer.options.time)
            // The options' feedback time takes precedence over the view default.
            val closeTime = outer.options.feedbackTime ?: outer.view.defaultAutoCloseTime
            outer.view.handleInteractionStart(outer.options.pause, outer.options.closeAfter, trivia.answer != null, closeTime, outer.id)
        }
    }
}
