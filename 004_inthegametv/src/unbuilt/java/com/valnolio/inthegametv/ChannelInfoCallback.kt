/*
 * Applies a channel-info result to the overlay view by storing the StreamerInfo and copies of its
 * polls, ratings and predictions. A first load schedules content and starts InjectionsWaitTask
 * after two seconds, while a refresh reschedules only during playback. A null result only logs an
 * error.
 */
package com.valnolio.inthegametv

import android.util.Log
import java.util.Timer

class ChannelInfoCallback (
        private val view: ITGOverlayView,
        val isRefresh: Boolean = false) : Function2<StreamerInfo?, Throwable?, Unit> {

    override fun invoke(streamerInfo: StreamerInfo?, error: Throwable?) {
        streamerInfo?.let {
            view.channelInfo = streamerInfo
            streamerInfo.polls?.let { view.polls = ArrayList(it) }
            streamerInfo.ratings?.let { view.ratings = ArrayList(it) }
            streamerInfo.predictions?.let { view.predictions = ArrayList(it) }
            if (this.isRefresh) {
                if (view.isPlaying) {
                    var cntTime: Long = 0
                    if (view.lastClockRefreshTimeStamp != 0L) {
                        val now = System.currentTimeMillis()
                        // For example, a timestamp 5,500 ms old gives diff 5 by integer division,
                        // so content resumes at lastClockRefreshTime + 5.
                        val diff = (now - view.lastClockRefreshTimeStamp) / 1000 // in seconds
                        cntTime = view.lastClockRefreshTime + diff
                    }
                    view.removeAllTimers()
                    view.scheduleContent(streamerInfo, cntTime)
                }
            } else {
                view.scheduleContent(streamerInfo)
                Timer("InjectionsWait", false).schedule(InjectionsWaitTask(this),2000)
            }
            Log.d(view.javaClass.simpleName, "Got channel info")
        } ?: Log.e(view.javaClass.simpleName, "Failed to get channel info")
    }
}
