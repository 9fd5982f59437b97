/*
 * A Runnable that marks each answer view completed, flagging only the chosen answer, then marks
 * the poll done.
 */
package com.valnolio.inthegametv.interaction

import android.view.View

internal class PollAnswerCompletion(
        private val views: Sequence<View>,
        private val answer: ITGPollAnswerView,
        private val pollView: ITGPollView
) : Runnable {
    override fun run() {
        views.forEach { view -> (view as ITGPollAnswerView).markCompleted(answer == view) }
        pollView.markDone()
    }
}
