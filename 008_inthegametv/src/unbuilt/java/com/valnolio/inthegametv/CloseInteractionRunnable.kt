/*
 * Runnable that asks its overlay view to show the close options.
 */
package com.valnolio.inthegametv

internal class CloseInteractionRunnable(private val owner: ITGOverlayView): Runnable {

    override fun run() {
        owner.displayCloseOptions()
    }
}
