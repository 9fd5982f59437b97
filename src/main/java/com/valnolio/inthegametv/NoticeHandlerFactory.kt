/*
 * Creates a new Handler bound to the main looper on every call.
 */
package com.valnolio.inthegametv

import android.os.Handler
import android.os.Looper

internal object NoticeHandlerFactory: (() -> Handler) {

	override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
