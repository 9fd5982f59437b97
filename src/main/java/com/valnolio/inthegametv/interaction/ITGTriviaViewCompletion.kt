/*
 * Completion callback that only clears the trivia view's loading state.
 */
package com.valnolio.inthegametv.interaction

internal class ITGTriviaViewCompletion(
    private val triviaView: ITGTriviaView
) : () -> Unit {
    override fun invoke() {
        triviaView.setIsLoading(false)
    }
}
