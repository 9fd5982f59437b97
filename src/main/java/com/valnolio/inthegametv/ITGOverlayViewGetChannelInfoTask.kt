/*
 * Moves from the timer thread to the activity's UI thread to handle previous injections, and does
 * nothing when the context is not an Activity.
 */
package com.valnolio.inthegametv

import android.app.Activity
import java.util.TimerTask

class ITGOverlayViewGetChannelInfoTask(
    private val overlay: ITGOverlayView
) : TimerTask() {
    override fun run() {
        val activity: Activity? = overlay.context as? Activity
        activity?.runOnUiThread (ITGOverlayViewGetChannelInfoRunnable(overlay))
    }
}
