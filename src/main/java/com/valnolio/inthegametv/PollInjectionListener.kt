/*
 * Handles a socket event that pushes a poll or prediction to the overlay. The "poll" member of the
 * first argument is parsed with Gson, and the event is dropped unless "smartTV" is true. The poll
 * then replaces the entry with the same id in view.polls or view.predictions, or is appended.
 * Display options come from the event, and view.displayInteraction runs on the UI thread of the
 * view's Activity.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import io.socket.emitter.Emitter
import org.json.JSONObject
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Poll

internal class PollInjectionListener(private val view: ITGOverlayView) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        Log.d("ITG", "Injecting poll")
        val params = args.firstOrNull() as? JSONObject
        params?.let {
            val pollObj = it.optJSONObject("poll").toString()
            pollObj?.let { obj ->
                val gson = Gson()
                val poll = gson.fromJson(obj, Poll::class.java) ?: return
                val isSmartTV = params.optBoolean("smartTV")
                if (!isSmartTV) {
                    return
                }
                val autoClose = params.optBoolean("close_post_interaction")
                // A missing timeToStay defaults to 30, and a missing close_post_interaction reads
                // as false.
                val timeToStay = params.optInt("timeToStay", 30)
                val options = InteractionOptions(timeToStay,false,autoClose,false,null)
                val module: String
                // Any questionType other than "poll" or "prediction" drops the event before either
                // list changes.
                when (poll.questionType) {
                    "poll" -> {
                        module = "polls"
                        // indexOfFirst returns -1 when no entry has this id, which leads to an
                        // append instead of a replacement.
                        val index = view.polls.indexOfFirst { item -> item.id == poll.id }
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
                        module = "predictions"
                        val index = view.predictions.indexOfFirst { item -> item.id == poll.id }
                        if (index >= 0) {
                            if (index < view.predictions.size) {
                                view.predictions[index] = poll
                            } else {
                                view.predictions.add(poll)
                            }
                        } else {
                            view.predictions.add(poll)
                        }
                    } else -> return
                }
                // If the view's context is not an Activity, the list is still updated but nothing
                // is displayed.
                val activity = view.context as? Activity
                activity?.runOnUiThread {
                    view.displayInteraction(poll.id, module, options)
                }
            }
        }
    }
}
