/*
 * A Runnable that tells the poll view's listener, if any, that the poll ended.
 */
package com.valnolio.inthegametv.interaction

internal class PollEndNotifier(
        private val pollView: ITGPollView
) : Runnable {
    override fun run() {
        pollView.listener?.didEndPoll()
    }
}
