/*
 * Handles a socket event that pushes a rating to the overlay. The "rating" member of the first
 * argument is parsed with Gson, and the event is dropped unless "smartTV" is true. The rating then
 * replaces the stored entry with the same id, or is appended. RatingDisplayTask shows it on the
 * Activity's UI thread with options taken from the event.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import io.socket.emitter.Emitter
import org.json.JSONObject
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Rating

internal class RatingInjectionListener(override val view: ITGOverlayView) : Emitter.Listener, RatingSocketLambda {

    override fun call(vararg args: Any?) {
        Log.d("ITG", "Injecting rating")
        val params = args.firstOrNull() as? JSONObject
        params?.let {
            val ratingObj = it.optJSONObject("rating").toString()
            ratingObj?.let { obj ->
                val gson = Gson()
                val rating = gson.fromJson(obj, Rating::class.java) ?: return
                val isSmartTV = params.optBoolean("smartTV")
                if (!isSmartTV) {
                    return
                }
                val autoClose = params.optBoolean("close_post_interaction")
                val timeToStay = params.optInt("timeToStay", 30)
                val options = InteractionOptions(timeToStay,false,autoClose,false,null)
                val index = view.ratings.indexOfFirst { item -> item.id == rating.id }
                if (index >= 0) {
                    if (index < view.ratings.size) {
                        // The injected rating takes over the stored totals, average and expoints,
                        // so the counts gathered so far are kept.
                        val savedRating = view.ratings[index]
                        rating.totalPeople = savedRating.totalPeople
                        rating.totalPoints = savedRating.totalPoints
                        rating.averageRate = savedRating.averageRate
                        rating.expoints = savedRating.expoints
                        view.ratings[index] = rating
                    } else {
                        view.ratings.add(rating)
                    }
                } else {
                    view.ratings.add(rating)
                }
                val activity = view.context as? Activity
                // This listener is handed to the task as a RatingSocketLambda, which exposes view
                // through the overridden property.
                activity?.runOnUiThread(RatingDisplayTask(this,rating,options))
            }
        }
    }
}
