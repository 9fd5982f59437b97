/*
 * Wraps a deferred call to the overlay's completeDisplayInteraction, capturing the id, type and
 * options so it can be posted as a Runnable.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.InteractionOptions

internal class ITGOverlayViewDisplayInteractionRunnable1(
    private val overlay: ITGOverlayView,
    private val id: String,
    private val type: String,
    private val options: InteractionOptions
) : Runnable {
    override fun run() {
        overlay.completeDisplayInteraction(id, type, options)
    }
}
