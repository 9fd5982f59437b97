/*
 * Completes a trivia request. On success it copies the prize list of the matching trivia in
 * view.channelInfo onto the question, then runs CompleteDisplayInteractionTask on the Activity's
 * UI thread. A null trivia only logs an error.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Trivia

class TriviaCallback (internal val view: ITGOverlayView,
                      internal val id: String,
                      internal val options: InteractionOptions) : ((Trivia?, Throwable?) -> Unit) {

    override fun invoke(trivia: Trivia?, error: Throwable?) {
        if (trivia != null) {
            val channelInfo = view.channelInfo
                val prizes = channelInfo?.trivias?.firstOrNull { it.id == this.id }?.prizes
                prizes?.let { p ->
                    if (p.isNotEmpty()) {
                        trivia.question.prizes = p
                    }
                }
            val activity = view.context as? Activity
            activity?.runOnUiThread(CompleteDisplayInteractionTask(this, trivia))
        } else {
            Log.e(view.javaClass.simpleName, "Failed to get trivia information")
        }
    }
}
