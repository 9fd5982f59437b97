/*
 * Runnable that shows a clock's interaction on the overlay, then removes the given TimerTask from
 * the overlay's timer list. It records the clock as the overlay's last analytics source before
 * displaying.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.Clock
import com.valnolio.inthegametv.network.InteractionOptions
import java.util.TimerTask

internal class ScheduleContentTimerTask(overlay: ITGOverlayView, clock: Clock, timerTask: TimerTask) :
    Runnable {

    private val overlay: ITGOverlayView
    private val clock: Clock
    private val timerTask: TimerTask

    init {
        this.overlay = overlay
        this.clock = clock
        this.timerTask = timerTask
    }

    override fun run() {
        overlay.lastAnalyticsSource = "clock"
        overlay.lastAnalyticsSourceID = clock.id
        overlay.lastAnalyticsTime = clock.time.toLong()
        // A null once_per_user becomes false, so answered interactions are not hidden.
        val options = InteractionOptions(
            time = clock.timeToStay,
            pause = clock.isPause,
            closeAfter = clock.close_post_interaction,
            hideAnswered = clock.once_per_user ?: false,
            feedbackTime = clock.feedbackTime,
            conditional = clock.conditional
        )
        overlay.displayInteraction(clock.id, clock.module, options)
        // The TimerTask is removed only after the interaction is displayed.
        overlay.timerList.remove(timerTask)
    }
}
