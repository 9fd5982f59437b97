/*
 * Handles a socket event that injects a trivia by id, and drops events unless "smartTV" is true.
 * Otherwise it builds options from "close_post_interaction" and "timeToStay" (default 30). It then
 * passes this listener, the id and the options to TriviaInjectionRunnable on the Activity's UI
 * thread.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import io.socket.emitter.Emitter
import org.json.JSONObject
import com.valnolio.inthegametv.network.InteractionOptions

internal class TriviaInjectionListener(internal val view: ITGOverlayView) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        Log.d("ITG", "Injecting trivia")
        val params = args.firstOrNull() as? JSONObject
        params?.let {
            val triviaID = it.optString("id")
            val isSmartTV = params.optBoolean("smartTV")
            if (!isSmartTV) {
                return
            }
            val autoClose = params.optBoolean("close_post_interaction")
            val timeToStay = params.optInt("timeToStay", 30)
            val options = InteractionOptions(timeToStay,false,autoClose,false,null)
            triviaID?.let { id ->
                val activity = view.context as? Activity
                activity?.runOnUiThread(TriviaInjectionRunnable(this, id, options))
            }
        }
    }
}
