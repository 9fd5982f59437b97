/*
 * Wraps a deferred call to the overlay's displayInteraction with the last flag set to true,
 * capturing id, type and options as a Runnable.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.InteractionOptions

internal class ITGOverlayViewDisplayInteractionRunnable2(
    private val overlay: ITGOverlayView,
    private val id: String,
    private val type: String,
    private val options: InteractionOptions
) : Runnable {
    override fun run() {
        overlay.displayInteraction(id, type, options, true)
    }
}
