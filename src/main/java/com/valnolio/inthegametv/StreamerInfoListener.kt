/*
 * Applies streamer-info updates pushed over the socket. It does nothing until view.channelInfo is
 * set. After that, it reads the "streamerInfo" object from the first argument and parses its
 * "polls", "ratings" and "predictions" arrays with Gson into typed lists. It passes those lists to
 * view.updatedInfo on the Activity's UI thread.
 */
package com.valnolio.inthegametv

import android.app.Activity
import com.google.gson.Gson
import io.socket.emitter.Emitter
import org.json.JSONObject
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.Rating

internal class StreamerInfoListener(private val view: ITGOverlayView) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        val channelInfo = view.channelInfo
        channelInfo?.let {
            val params = args.firstOrNull() as? JSONObject
            val streamerInfo = params?.optJSONObject("streamerInfo")
            streamerInfo?.let {
                // A missing array gives null here, so that list stays null when it is passed on.
                val pollsString = it.optJSONArray("polls")?.toString()
                val ratingsString = it.optJSONArray("ratings")?.toString()
                val predictionsString = it.optJSONArray("predictions")?.toString()
                var polls: List<Poll>? = null
                var ratings: List<Rating>? = null
                var predictions: List<Poll>? = null
                val gson = Gson()
                pollsString?.let { s ->
                    val type = PredictionsTypeToken().type
                    polls = gson.fromJson(s, type)
                }
                ratingsString?.let { s ->
                    val type = RatingsTypeToken().type
                    ratings = gson.fromJson(s, type)
                }
                predictionsString?.let { s ->
                    val type = PredictionsTypeToken().type
                    predictions = gson.fromJson(s, type)
                }
                // Nothing is posted when none of the three arrays was present.
                if (polls != null || ratings != null || predictions != null) {
                    val activity = view.context as? Activity
                    activity?.runOnUiThread { view.updatedInfo(polls, ratings, predictions) }
                }
            }
        }
    }
}
