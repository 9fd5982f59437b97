/*
 * Timer task that posts HandlePreviousInjectionsRunnable to the UI thread; without an Activity
 * context it does nothing.
 */
package com.valnolio.inthegametv

import android.app.Activity

import java.util.TimerTask

class StartOverlayTimerTask(private val overlay: ITGOverlayView): TimerTask() {

	override fun run() {
		val activity = overlay.context as? Activity
		activity?.runOnUiThread(HandlePreviousInjectionsRunnable(overlay))
	}
}
