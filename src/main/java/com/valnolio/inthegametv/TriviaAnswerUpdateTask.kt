/*
 * Runs on the UI thread to refresh points on the current interaction, then hands the answer result
 * to it if it is a trivia view.
 */
package com.valnolio.inthegametv
import com.valnolio.inthegametv.interaction.ITGTriviaView
import com.valnolio.inthegametv.interaction.ITGInteraction
import com.valnolio.inthegametv.network.AnswerTriviaResponse

class TriviaAnswerUpdateTask(private val outer: TriviaAnswerCallback, private val response: AnswerTriviaResponse): Runnable {
    override fun run() {
        val currentInt = outer.view.currentInteraction
        if (currentInt is ITGInteraction) {
            currentInt.updatePoints(outer.view.getCurrentPointsInfo())
        }
        val triviaView = outer.view.currentInteraction
        if(triviaView is ITGTriviaView) {
            // The answer is non-null because the callback posts this task only after checking it.
            triviaView.didGetAnswerResult(response.answer!!)
        }
    }
}
