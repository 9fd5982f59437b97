/*
 * Runs the overlay's handlePreviousInjections when the Runnable is posted.
 */
package com.valnolio.inthegametv

internal class ITGOverlayViewGetChannelInfoRunnable (
    private val overlay: ITGOverlayView
)  : Runnable {
    override fun run() {
        overlay.handlePreviousInjections()
    }
}
