/*
 * Handles trivia injection events. It reads the trivia id and display flags, drops events not
 * flagged for smart TV or whose id and starting_time pair is already logged, and records the log.
 * It then posts ITGOverlayViewTriviaRunnable with the id and options to the UI thread.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import io.socket.emitter.Emitter
import org.json.JSONObject
import com.valnolio.inthegametv.network.InjectionLog
import com.valnolio.inthegametv.network.InteractionOptions

internal class ITGOverlayViewTriviaListener (internal var overlay: ITGOverlayView) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        Log.d("ITG", "Injecting trivia")
        val data = (args.getOrNull(0) as? JSONObject) ?: return
        val triviaId = data.optString("id") ?: return
        if(!data.optBoolean("smartTV") ?: false ) return
        val once_per_user = data.optBoolean("once_per_user") ?: false
        val close_post_interaction = data.optBoolean("close_post_interaction") ?: false
        // timeToStay defaults to 30 seconds.
        val timeToStay = data.optInt("timeToStay", 30)
        val options = InteractionOptions(timeToStay, false, close_post_interaction, once_per_user, null)
        // starting_time defaults to 0, so payloads without it share one log key per id.
        val injectionLog = InjectionLog(triviaId, data.optLong("starting_time"))
        if(overlay.injectionLogs.any{it.matches(injectionLog)}) return
        overlay.injectionLogs.add(injectionLog)
        val activity = overlay.context as? Activity
        activity?.runOnUiThread(ITGOverlayViewTriviaRunnable(this, triviaId, options))
    }
}
