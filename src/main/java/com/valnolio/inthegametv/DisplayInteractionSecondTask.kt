package com.valnolio.inthegametv

import android.app.Activity
import com.valnolio.inthegametv.network.InteractionOptions
import java.util.TimerTask

/**
 * Timer job that hands the interaction over to the UI thread when it fires.
 * Similar to DisplayInteractionFirstTask.
 */
class DisplayInteractionSecondTask constructor(
    internal val overlay: ITGOverlayView,
    internal val id: String,
    internal val type: String,
    internal val options: InteractionOptions
) : TimerTask() {
    /**
     * Fires on the timer thread and only posts ITGOverlayViewDisplayInteractionRunnable2 (a retry) to the UI thread;
     * a context that is not an Activity drops the interaction.
     */
    override fun run() {
        val activityContext = overlay.context as? Activity
        activityContext?.runOnUiThread(ITGOverlayViewDisplayInteractionRunnable2(overlay, id, type, options))
    }
}
