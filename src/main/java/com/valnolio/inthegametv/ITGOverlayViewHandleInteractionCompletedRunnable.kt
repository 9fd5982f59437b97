/*
 * Closes the current interaction only when its tag still equals the captured one, so a stale
 * request leaves a newer interaction open.
 */
package com.valnolio.inthegametv

internal class ITGOverlayViewHandleInteractionCompletedRunnable(
    private val overlay: ITGOverlayView,
    private val tag: Any?
) : Runnable {
    override fun run() {
        if (overlay.currentInteraction != null && overlay.currentInteraction?.tag == tag) {
            overlay.currentInteraction?.let { overlay.closeInteraction(it) }
        }
    }

}
