/*
 * Shows a clock-triggered interaction when run. It first marks the clock as the overlay's latest
 * analytics source, then builds InteractionOptions from the clock's fields and asks the overlay to
 * display the clock's module. Finally it drops its own TimerTask from the overlay's timer list.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.Clock
import com.valnolio.inthegametv.network.InteractionOptions
import java.util.TimerTask

internal class ClockRunnable(
    private val overlay: ITGOverlayView,
    private val clock: Clock,
    private val thisSchedule: TimerTask,
    private val oncePerUser: Boolean
) : Runnable {

    override fun run() {
        overlay.lastAnalyticsSource = "clock"
        overlay.lastAnalyticsSourceID = clock.id
        overlay.lastAnalyticsTime = clock.time.toLong()
        val options =
            InteractionOptions(
                clock.timeToStay,
                clock.isPause,
                clock.close_post_interaction,
                clock.once_per_user ?: false,
                clock.feedbackTime,
                clock.conditional
            )
        overlay.displayInteraction(
            clock.id,
            clock.module,
            options,
            simpleModule = clock.simpleModule
        )
        overlay.timerList.remove(thisSchedule)
        // The constructor flag, not clock.once_per_user, decides whether the clock id is recorded
        // as viewed.
        if (oncePerUser) {
            overlay.viewedClocks += clock.id
        }
    }
}
