/*
 * Handles socket events that inject a rating. It decodes the payload's "rating" object with Gson
 * and drops events that are not flagged for smart TV, or that the user already answered when
 * once_per_user is set. It then merges the rating into overlay.ratings and checks injectionLogs
 * for a repeat. A new rating is posted to the UI thread as a RatingDisplayTask.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import io.socket.emitter.Emitter
import org.json.JSONObject
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.InjectionLog

internal class ITGOverlayViewRatingListener (private var overlay: ITGOverlayView) : Emitter.Listener, RatingSocketLambda {
    override val view get() = overlay

    override fun call(vararg args: Any?) {
        Log.d("ITG", "Injecting rating")
        val data = (args.getOrNull(0) as? JSONObject) ?: return

        val ratingJson = data.optJSONObject("rating").toString()
        val gson = Gson()
        val rating = gson.fromJson(ratingJson, Rating::class.java) ?: return
        // optBoolean returns false when the key is missing, so only events that explicitly set
        // smartTV to true go on.
        if(!data.optBoolean("smartTV") ?: false ) return
        val once_per_user = data.optBoolean("once_per_user") ?: false
        // An id already in ratingAnswers means the user has answered, so a once-per-user rating is
        // not shown again.
        if (once_per_user && this.overlay.ratingAnswers.containsKey(rating.id)) return
        val close_post_interaction = data.optBoolean("close_post_interaction")
        // timeToStay falls back to 30 when the key is missing or not an int.
        val timeToStay = data.optInt("timeToStay", 30)
        val options = InteractionOptions(timeToStay, false, close_post_interaction, false, null)
        val index = overlay.ratings.indexOfFirst{ it.id == rating.id }
        if(index >= 0) {
            if (index < overlay.ratings.size) {
                // Keep the statistics already collected for this rating
                val oldRating = overlay.ratings[index]
                // The incoming rating replaces the stored one in place but inherits its totals, so
                // a re-injection does not reset the collected counts.
                rating.apply {
                    totalPeople = oldRating.totalPeople
                    totalPoints = oldRating.totalPoints
                    averageRate = oldRating.averageRate
                    expoints = oldRating.expoints
                    overlay.ratings[index] = this
                }
            } else {
                overlay.ratings.add(rating)
            }
        }
        else {
            overlay.ratings.add(rating)
        }
        // The log key is the rating id plus starting_time, which is 0 when absent. The list is
        // updated before this check, so a repeated event still refreshes the stored rating and
        // then stops here.
        val injectionLog = InjectionLog(rating.id, data.optLong("starting_time"))
        if(overlay.injectionLogs.any{it.matches(injectionLog)}) return
        overlay.injectionLogs.add(injectionLog)
        // If the context is not an Activity, nothing is shown, but the log entry has already been
        // recorded.
        val activity = overlay.context as? Activity
        activity?.runOnUiThread(RatingDisplayTask(this, rating, options))
    }
}
