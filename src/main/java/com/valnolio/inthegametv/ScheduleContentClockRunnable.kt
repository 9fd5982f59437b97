/*
 * Displays one clock-scheduled interaction: it records the clock as the overlay's last analytics
 * source, builds InteractionOptions from the clock's fields, asks the overlay to display it, then
 * removes the fired TimerTask from the overlay's timerList.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.InteractionOptions
import java.util.TimerTask

internal class ScheduleContentClockRunnable(
    private val scheduleTask: TimerTask,
    private val owner: ScheduleContentClockTask
) : Runnable {
    override fun run() {
        val clock = owner.clock
        owner.overlay.lastAnalyticsSource = "clock"
        owner.overlay.lastAnalyticsSourceID = clock.id
        owner.overlay.lastAnalyticsTime = clock.time.toLong()
        // A null once_per_user is passed as false; the other clock fields pass through unchanged.
        val options = InteractionOptions(
            clock.timeToStay,
            clock.isPause,
            clock.close_post_interaction,
            clock.once_per_user ?: false,
            clock.feedbackTime,
            clock.conditional
        )
        owner.overlay.displayInteraction(
            clock.id,
            clock.module,
            options
        )
        // Runs after the display call so the fired task leaves timerList.
        owner.overlay.timerList.remove(scheduleTask)
    }
}
