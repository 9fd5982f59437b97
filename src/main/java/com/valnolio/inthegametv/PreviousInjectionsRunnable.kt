/*
 * Runnable that, when run, has the overlay handle previous injections.
 */
package com.valnolio.inthegametv

internal class PreviousInjectionsRunnable(private val overlay: ITGOverlayView) : Runnable {
    override fun run() {
        overlay.handlePreviousInjections()
    }
}
