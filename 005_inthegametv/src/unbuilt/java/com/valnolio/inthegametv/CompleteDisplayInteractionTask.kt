package com.valnolio.inthegametv

class CompleteDisplayInteractionTask(
    private val outer: CompleteDisplayInteractionLambda,
    private val trivia: Trivia) : Runnable {
    override fun run() {
        // Displays only when nothing else is showing and no animation runs; otherwise this run
        // does nothing.
        if(outer.view.currentInteraction == null && !outer.view.animating) {
            outer.view.displayTrivia(trivia, outer.options.time)
            // The question's own close time takes precedence over the view default.
            val closeTime = trivia.question.autoCloseTime ?: outer.view.defaultAutoCloseTime
            outer.view.handleInteractionStart(outer.options.pause, outer.options.closeAfter, trivia.answer != null, closeTime, outer.id)
        }
    }
}
