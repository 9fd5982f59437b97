/*
 * Runnable that shows a poll on the listener's view by passing the poll id, module name and
 * display options to displayInteraction.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Poll

internal class PollDisplayRunnable(
    private val listener: SocketPollListener,
    private val poll: Poll,
    private val module: String,
    private val options: InteractionOptions
) : Runnable {
    override fun run() {
        listener.view.displayInteraction(poll.id, module, options)
    }
}
