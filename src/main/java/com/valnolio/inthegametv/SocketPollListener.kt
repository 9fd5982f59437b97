/*
 * Receives poll injections from a socket event, parses the poll from JSON, updates the overlay's
 * poll or prediction list, and posts a display task to the UI thread. Processing stops when the
 * payload or poll is missing, smartTV is not true, a once-per-user poll was already answered, or
 * the question type is neither "poll" nor "prediction". It also stops when the same poll and start
 * time were already logged.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import io.socket.emitter.Emitter
import org.json.JSONObject
import com.valnolio.inthegametv.network.InjectionLog
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Poll

class SocketPollListener(internal val view: ITGOverlayView): Emitter.Listener {
    override fun call(vararg args: Any?) {
        Log.d("ITG", "Injecting poll")
        val response = (if (args.isNotEmpty()) args[0] else null) as? JSONObject
        if (response == null) {
            return
        }
        val pollJSON = response.optJSONObject("poll")?.toString()
        if (pollJSON == null) {
            return
        }
        val gson = Gson()
        val poll = gson.fromJson(pollJSON, Poll::class.java)
        if (poll == null) {
            return
        }
        val smartTVResponse = response.optBoolean("smartTV")
        if (!smartTVResponse) {
            return
        }
        val hideAnswered: Boolean = response.optBoolean("once_per_user")
        if (hideAnswered) {
            if (view.pollAnswers.containsKey(poll.id)) {
                return
            }
        }
        val autoclose: Boolean = response.optBoolean("close_post_interaction")
        // Display time defaults to 30 when timeToStay is missing or not numeric.
        val time: Int = response.optInt("timeToStay", 30)
        val interactionOptions = InteractionOptions(time, false, autoclose, false, null)

        var interactionType: String? = null
        when (poll.questionType) {
            "poll" -> {
                interactionType = "polls"
                // Replaces the poll with the same id in place, or appends it when none matches.
                val index = view.polls.indexOfFirst { it.id == poll.id }
                if (index >= 0) {
                    if (index < view.polls.size) {
                        view.polls[index] = poll
                    } else {
                        view.polls.add(poll)
                    }
                } else {
                    view.polls.add(poll)
                }
            }
            "prediction" -> {
                interactionType = "predictions"
                val index = view.predictions.indexOfFirst { it.id == poll.id }
                if (index >= 0) {
                    if (index < view.predictions.size) {
                        view.predictions[index] = poll
                    } else {
                        view.predictions.add(poll)
                    }
                } else {
                    view.predictions.add(poll)
                }
            }
            else -> return
        }
        // starting_time reads as 0 when absent.
        val startingAt = response.optLong("starting_time")
        val uniqueId = InjectionLog(poll.id, startingAt)
        // Skip a poll that was already injected with the same start time
        if (view.injectionLogs.any { it.matches(uniqueId) }) {
            return
        }
        // The lists above are updated before this check, so a repeated event still refreshes the
        // stored poll but never displays it twice.
        view.injectionLogs.add(uniqueId)
        (view.context as? Activity)?.runOnUiThread(PollDisplayRunnable(this, poll, interactionType, interactionOptions))
    }
}
