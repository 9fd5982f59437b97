/*
 * Handles the result of answering a trivia question. When the answer is recorded, it adds credits,
 * experience points and gift points to the overlay's running totals, posts a success task to the
 * UI thread when the overlay's context is an Activity, and counts the answer; otherwise it logs
 * and posts a failure task.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import com.valnolio.inthegametv.network.AnswerTriviaResponse

internal class TriviaAnswerCallback(private val overlay: ITGOverlayView) :
    (AnswerTriviaResponse?, Throwable?) -> Unit {
    override operator fun invoke(response: AnswerTriviaResponse?, error: Throwable?) {
        if (response?.answer?.isAnswered == true && response.answer != null && !overlay.forceErrorDisplay) {
            val triviaAnswer = response.answer

            if (triviaAnswer.isCorrect) {
                val credits = triviaAnswer.pointsGiven
                if (credits != null) {
                    overlay.totalCredits += credits
                }
            }

            if (triviaAnswer.expoints_given > 0) {
                overlay.totalExpoints += triviaAnswer.expoints_given
                // Keeps the current level when the answer carries no user level.
                overlay.level = triviaAnswer.userLevel?.level ?: overlay.level
            }

            val giftPointsGiven = triviaAnswer.giftPointsGiven
            if (giftPointsGiven != null && giftPointsGiven > 0) {
                overlay.totalCredits += giftPointsGiven
            }

            val activityContext = overlay.context as? Activity
            activityContext?.runOnUiThread(TriviaAnswerUiTask(this, response))
            overlay.totalAnswers++
        } else {
            // Only a response whose answer exists with isAnswered false sets this flag; a null
            // response or null answer gives false.
            val alreadyAnswered = response?.answer?.isAnswered == false
            Log.e(overlay::class.simpleName, "Failed to answer trivia")
            val activityContext = overlay.context as? Activity
            activityContext?.runOnUiThread(TriviaAnswerFailureTask(this, alreadyAnswered))
        }
    }
}
