/*
 * Keeps a trivia id and its options until run, then has the listener's overlay display them as a
 * "quiz" interaction.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.InteractionOptions

internal class ITGOverlayViewTriviaRunnable(
    private val listener: ITGOverlayViewTriviaListener,
    private val id: String,
    private val options: InteractionOptions
) : Runnable {
    override fun run() {
        listener.overlay.displayInteraction(id, "quiz", options)
    }
}
