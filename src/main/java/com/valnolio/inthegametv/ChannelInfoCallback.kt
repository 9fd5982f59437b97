/*
 * Stores fetched streamer info on the overlay, copying each non-null content list into a new
 * ArrayList and keeping the previous list otherwise, then schedules the content. A first fetch
 * schedules from the start and starts a two-second non-daemon timer that runs InjectionsWaitTask.
 * A refresh while playing clears existing timers and reschedules from the estimated current clock
 * position. A null response only logs an error.
 */
package com.valnolio.inthegametv

import android.util.Log
import com.valnolio.inthegametv.network.StreamerInfo
import java.util.Timer

internal class ChannelInfoCallback(
    private val overlay: ITGOverlayView,
    private val isRefresh: Boolean
) : (StreamerInfo?, Throwable?) -> Unit {
    override operator fun invoke(response: StreamerInfo?, t: Throwable?) {
        if (response != null) {
            overlay.channelInfo = response
            response.polls?.let { overlay.polls = ArrayList(it) }
            response.ratings?.let { overlay.ratings = ArrayList(it) }
            response.predictions?.let { overlay.predictions = ArrayList(it) }
            response.wikis?.let { overlay.wikis = ArrayList(it) }
            response.products?.let { overlay.products = ArrayList(it) }

            if (isRefresh) {
                // Handle channel info refresh...
                if (overlay.isPlaying) {
                    var startSeconds = 0L
                    // A zero timestamp means no clock reference was recorded, so scheduling starts
                    // at 0 seconds. Example: a last clock of 120 s recorded 5500 ms ago gives 120
                    // + 5 = 125, since integer division drops the partial second.
                    if (overlay.lastClockRefreshTimeStamp != 0L) {
                        val millis = System.currentTimeMillis()
                        val elapsedTimeSinceInfoLastFetched =
                            (millis - overlay.lastClockRefreshTimeStamp) / 1000
                        startSeconds =
                            overlay.lastClockRefreshTime + elapsedTimeSinceInfoLastFetched
                    }

                    // Remove all currently scheduled items before scheduling again
                    overlay.removeAllTimers()
                    overlay.scheduleContent(response, startSeconds)
                }
            } else {
                overlay.scheduleContent(response)

                // Run the injections task after a 2 second delay
                val timerInjectionWait = Timer("InjectionsWait", false)
                timerInjectionWait.schedule(InjectionsWaitTask(overlay), 2000)
            }
            Log.d(overlay::class.simpleName, "Got channel info")
        } else {
            Log.e(overlay::class.simpleName, "Failed to get channel info")
        }
    }
}
