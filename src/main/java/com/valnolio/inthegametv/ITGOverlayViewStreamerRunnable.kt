/*
 * Holds poll, rating and prediction lists, any of which may be null, and when run passes them
 * unchanged to updatedInfo on the listener's overlay.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.Rating

internal class ITGOverlayViewStreamerRunnable(
    private val listener: ITGOverlayViewStreamerListener,
    private val polls: List<Poll>?,
    private val ratings: List<Rating>?,
    private val predictions: List<Poll>?
) : Runnable {
    override fun run() {
        listener.overlay.updatedInfo(polls, ratings, predictions)
    }
}
