/*
 * Timer task that runs on the java.util.Timer's background thread and hands the captured
 * interaction data to a DisplayInteractionRunnable on the activity's UI thread.
 */
package com.valnolio.inthegametv

import android.app.Activity

import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Trivia

import java.util.TimerTask

class DisplayInteractionTimerTask(
	private val overlay: ITGOverlayView,
	private val id: String,
	private val type: String,
	private val options: InteractionOptions,
	private val simpleModule: String?,
	private val triviaModel: Trivia?
	) : TimerTask() {

	override fun run() {
		// If the context is not an Activity, nothing is posted and the interaction is not shown.
		val activity = overlay.context as? Activity
		activity?.runOnUiThread(
			DisplayInteractionRunnable(
				overlay,
				id,
				type,
				options,
				simpleModule,
				triviaModel))
	}
}
