/*
 * Handles streamer-info socket events while the overlay has channel info. It decodes the polls,
 * ratings and predictions arrays and hands any that are present to ITGOverlayViewStreamerRunnable
 * on the UI thread. Once the overlay's starting injections have been handled, it may also recover
 * streamerInfo.lastInjection. That happens only if the injection is not already in injectionLogs
 * and started less than a minute ago. injectionLogs is shared with the per-type listeners, so an
 * interaction that is recovered here and also injected directly is shown once.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import io.socket.emitter.Emitter
import org.json.JSONObject
import com.valnolio.inthegametv.network.Injection
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.Rating

internal class ITGOverlayViewStreamerListener (internal var overlay: ITGOverlayView) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        // Without channel info the whole event is ignored, including recovery.
        if(this.overlay.channelInfo == null) return
        val data = (args.getOrNull(0) as? JSONObject)
        val streamerInfoJson = data?.optJSONObject("streamerInfo")
        if (streamerInfoJson != null) {
            // optJSONArray gives null when the key is missing or not an array, and the matching
            // list then stays null when passed on.
            val pollsJson = streamerInfoJson.optJSONArray("polls")?.toString()
            val ratingsJson = streamerInfoJson.optJSONArray("ratings")?.toString()
            val predictionsJson = streamerInfoJson.optJSONArray("predictions")?.toString()
            var polls: List<Poll>? = null
            var ratings: List<Rating>? = null
            var predictions: List<Poll>? = null

            val gson = Gson()
            if (pollsJson != null) {
                val typePolls = PredictionsTypeToken().type
                polls = gson.fromJson(pollsJson, typePolls)
            }
            if (ratingsJson != null) {
                val typeRatings = RatingsTypeToken().type
                ratings = gson.fromJson(ratingsJson, typeRatings)
            }
            if (predictionsJson != null) {
                val typePredictions = PredictionsTypeToken().type
                predictions = gson.fromJson(predictionsJson, typePredictions)
            }
            // An empty array still yields a non-null list, so it triggers the runnable.
            if(polls != null || ratings != null || predictions != null){

                val activity = this.overlay.context as? Activity
                activity?.runOnUiThread(ITGOverlayViewStreamerRunnable(this, polls, ratings, predictions))
            }
            val lastInjectionJson = streamerInfoJson.optJSONObject("lastInjection")?.toString()
            // Recovery waits until the overlay has processed its starting injections.
            if(lastInjectionJson != null && this.overlay.didHandleStartingInjections){
                val injectionType = Injection::class.java
                val injection = gson.fromJson(lastInjectionJson, injectionType) as Injection
                val injectionLog = injection.getInjectionLog()
                // The log is recorded even when the injection turns out to be too old, so a stale
                // injection is never rechecked.
                if(!this.overlay.injectionLogs.any{it.matches(injectionLog)})
                {
                    this.overlay.injectionLogs.add(injectionLog)
                    // The milliseconds are converted to seconds for comparison with
                    // injection_timestamp. With a timestamp of 1000, a current time of 1045 gives
                    // 45 and the injection is shown, while 1060 gives 60 and it is skipped.
                    val currentTimestamp = System.currentTimeMillis() / 1000
                    val elapsed = (currentTimestamp - injection.injection_timestamp)
                    // Only recover injections started less than a minute ago
                    if(elapsed < 60) {
                        val timeToStay = injection.timeToStay
                        val isPause = injection.isPause
                        val once_per_user = injection.once_per_user ?: false
                        // Missing flags default to once_per_user false and close_post_interaction
                        // true.
                        val close_post_interaction = injection.close_post_interaction ?: true
                        val options = InteractionOptions(timeToStay, isPause, close_post_interaction, once_per_user, null)
                        Log.d("ITG", "Recovered injection")
                        this.overlay.injectionLogs.add(injection.getInjectionLog())
                        val activity = this.overlay.context as? Activity
                        activity?.runOnUiThread(ITGOverlayViewDisplayInteractionRunnable2(this.overlay, injection.id, injection.module, options))
                    }

                }


            }


        }
    }
}
