/*
 * Defers a trivia display: run hands the stored id and options to the listener's view as a "quiz"
 * interaction.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.InteractionOptions

internal class TriviaInjectionRunnable(
    private val listener: TriviaInjectionListener,
    private val id: String,
    private val options: InteractionOptions
) : Runnable {
    override fun run() {
        listener.view.displayInteraction(id, "quiz", options)
    }
}
