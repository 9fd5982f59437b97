/*
 * Fires a scheduled clock entry. It records the clock as the analytics source, builds interaction
 * options from the clock's fields and asks the overlay to display the clock's module.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.Clock
import com.valnolio.inthegametv.network.InteractionOptions
import java.util.TimerTask

internal class ITGOverlayViewScheduleContentRunnable(
    private val overlay: ITGOverlayView,
    private val clock: Clock,
    private val thisSchedule: TimerTask
) : Runnable {
    override fun run() {
        overlay.lastAnalyticsSource = "clock"
        overlay.lastAnalyticsSourceID = clock.id
        overlay.lastAnalyticsTime = clock.time.toLong()
        val options = InteractionOptions(
            clock.timeToStay,
            clock.isPause,
            clock.close_post_interaction,
            clock.once_per_user ?: false,
            clock.feedbackTime,
            clock.conditional
        )
        overlay.displayInteraction(clock.id, clock.module, options)
        // Removes its own timer task from the overlay's list once it has run, because the schedule
        // has fired.
        overlay.timerList.remove(thisSchedule)
    }
}
