/*
 * Handles the server's reply to a trivia answer. A missing reply or answer, or a forced error,
 * posts an error task. Otherwise the handler credits points, updates experience and level, and
 * posts the result to the UI thread.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import kotlin.jvm.functions.Function2
import com.valnolio.inthegametv.network.AnswerTriviaResponse
import com.valnolio.inthegametv.network.UserLevel

class TriviaAnswerCallback(val view: ITGOverlayView):
    Function2<AnswerTriviaResponse?, Throwable?, Unit> {
    override fun invoke(response: AnswerTriviaResponse?, error: Throwable?) {
        val answer = response?.answer
        if (response == null || answer == null || view.forceErrorDisplay) {
            Log.e(view::class.simpleName, "Failed to answer trivia")
            val act = view.context as? Activity
            act?.runOnUiThread(TriviaAnswerErrorTask(this))
        } else {
            val pointsGiven = answer.pointsGiven
            // Points are credited only for a correct answer that carries a points value.
            if(answer.isCorrect && pointsGiven != null) {
                view.totalCredits += pointsGiven
            }
            if(answer.expoints_given > 0) {
                view.totalExpoints += answer.expoints_given
                view.level = (answer.userLevel as? UserLevel)?.level ?: view.level
            }
            val giftPoints = answer.giftPointsGiven
            if(giftPoints != null && giftPoints > 0) {
                view.totalCredits += giftPoints
            }
            val act = view.context as? Activity
            act?.runOnUiThread(TriviaAnswerUpdateTask(this, response))
            view.totalAnswers += 1
        }
    }

}
