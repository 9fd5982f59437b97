/*
 * Handles the server's reply to a poll answer. A failed reply posts an error task to the UI
 * thread. A successful reply records the answer on the overlay view and raises its counters, posts
 * a points refresh when points came back, and marks a known prediction as pending for the current
 * channel.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import kotlin.jvm.functions.Function2
import com.valnolio.inthegametv.network.AnswerPollResponse
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.UserLevel

class PollAnswerCallback(val view: ITGOverlayView, private val answer: String, private val pollId: String, private val pollType: String):
    Function2<AnswerPollResponse?, Throwable?, Unit> {
    override fun invoke(response: AnswerPollResponse?, error: Throwable?) {
        val answer = response?.answer
        if (response == null || answer == null || !answer.isAnswered || view.forceErrorDisplay) {
            // True only when a reply arrived but is marked unanswered, so the error view can show
            // the repeated case; a null reply or answer gives false.
            val repeated = answer != null && !answer.isAnswered
            Log.e(view::class.simpleName, "Failed to answer poll")
            val act = view.context as? Activity
            act?.runOnUiThread(PollAnswerErrorTask(this, repeated))
        } else {
            view.pollAnswers[pollId] = this.answer
            view.totalAnswers += 1
            val expointsGiven = answer.expoints_given
            val giftPoints = answer.giftPointsGiven
            if (expointsGiven > 0 || giftPoints != null) {
                view.totalExpoints += expointsGiven
                // Keeps the current level when the reply's userLevel is absent or not a UserLevel.
                view.level = (answer.userLevel as? UserLevel)?.level ?: view.level
                if (giftPoints != null && giftPoints > 0) {
                    view.totalCredits += giftPoints
                }
                val act = view.context as? Activity
                act?.runOnUiThread(PollAnswerUpdateTask(this))
            }
            if(pollType == "prediction") {
                val prediction = view.predictions.firstOrNull { it.id == pollId }
                if(prediction != null && view.channelInfo != null) {
                    val channelId = view.channelInfo!!.id
                    // Joins poll id and channel id with five underscores; for example, poll p1 on
                    // channel c2 gives p1_____c2.
                    val resultId = "${pollId}_____${channelId}"
                    val predResult = PredictionResult(0, this.answer, "pending")
                    view.predictionResults[resultId] = predResult
                }
            }
        }
    }
}
