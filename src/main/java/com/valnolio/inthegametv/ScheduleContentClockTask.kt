package com.valnolio.inthegametv

import android.app.Activity
import com.valnolio.inthegametv.network.Clock
import java.util.TimerTask

/**
 * The job for our timer pop. This will fire when a clock needs to start. This needs to inject the clock into the view.
 *
 */
class ScheduleContentClockTask(
    internal val overlay: ITGOverlayView,
    internal val clock: Clock
) : TimerTask() {

    /**
     * Posts to the UI thread and passes itself so the runnable can remove this task from
     * timerList.
     */
    override fun run() {
        overlay.context.let {
            (it as? Activity)?.runOnUiThread(
                ScheduleContentClockRunnable(this@ScheduleContentClockTask, this)
            )
        }
    }
}
