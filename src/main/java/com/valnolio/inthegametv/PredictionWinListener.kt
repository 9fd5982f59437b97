/*
 * Handles a prediction-win socket event. The whole first argument is parsed into a PredictionWin,
 * its pollID is set from poll._id.$id, and view.handlePredictionWin then runs on the Activity's UI
 * thread.
 */
package com.valnolio.inthegametv

import android.app.Activity
import com.google.gson.Gson
import io.socket.emitter.Emitter
import org.json.JSONObject
import com.valnolio.inthegametv.network.PredictionWin

internal class PredictionWinListener (private val view: ITGOverlayView) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        val params = args.firstOrNull() as? JSONObject
        params?.let { json ->
            val gson = Gson()
            val prediction = gson.fromJson(json.toString(), PredictionWin::class.java) ?: return
            // Without a poll object or an _id object, the win is dropped and nothing is shown.
            json.optJSONObject("poll")?.let {
                it.optJSONObject("_id")?.let { idObj ->
                    idObj.optString("\$id")?.let { id ->
                        prediction.pollID = id
                        val activity = view.context as? Activity
                        activity?.runOnUiThread {
                            view.handlePredictionWin(prediction)
                        }
                    }
                }
            }
        }
    }
}
