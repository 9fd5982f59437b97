package com.valnolio.inthegametv

import android.app.Activity
import com.valnolio.inthegametv.network.InteractionOptions
import java.util.TimerTask

/**
 * Timer job that hands the interaction over to the UI thread when it fires.
 */
class DisplayInteractionFirstTask constructor(
    internal val overlay: ITGOverlayView,
    internal val id: String,
    internal val type: String,
    internal val options: InteractionOptions
) : TimerTask() {
    /**
     * TimerTask runs on the timer's own thread, so view work is posted to the UI thread; nothing
     * happens if the overlay context is not an Activity.
     */
    override fun run() {
        val activityContext = overlay.context as? Activity
        activityContext?.runOnUiThread(ITGOverlayViewDisplayInteractionRunnable1(overlay, id, type, options))
    }
}
