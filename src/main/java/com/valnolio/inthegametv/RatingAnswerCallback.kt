/*
 * Handles the server's reply to a rating answer. A failed, unanswered or forced-error reply posts
 * an error task, while success stores the rating as text, raises the view's counters and posts a
 * points refresh.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import kotlin.jvm.functions.Function2
import com.valnolio.inthegametv.network.AnswerRatingResponse
import com.valnolio.inthegametv.network.UserLevel

class RatingAnswerCallback(val view: ITGOverlayView, private val answer: Int, private val ratingId: String):
    Function2<AnswerRatingResponse?, Throwable?, Unit> {
    override fun invoke(response: AnswerRatingResponse?, error: Throwable?) {
        val answer = response?.answer
        if (response == null || answer == null || !answer.isAnswered || view.forceErrorDisplay) {
            // Set only when a reply exists but is marked unanswered; a null reply or answer gives
            // false.
            val repeated = answer != null && !answer.isAnswered
            Log.e(view::class.simpleName, "Failed to answer rating")
            val act = view.context as? Activity
            act?.runOnUiThread(RatingAnswerErrorTask(this, repeated))
        } else {
            view.ratingAnswers[ratingId] = this.answer.toString()
            view.totalAnswers += 1
            val expointsGiven = answer.expoints_given
            val giftPoints = answer.giftPointsGiven
            // A refresh is posted when experience points are positive or any gift points value is
            // present, even zero; only positive gift points add to credits.
            if(expointsGiven > 0 || giftPoints != null) {
                view.totalExpoints += expointsGiven
                view.level = (answer.userLevel as? UserLevel)?.level ?: view.level
                if(giftPoints != null && giftPoints > 0) {
                    view.totalCredits += giftPoints
                }
                val act = view.context as? Activity
                act?.runOnUiThread(RatingAnswerUpdateTask(this))
            }
        }
    }
}
