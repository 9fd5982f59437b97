@file:JvmName("ITGRatingAnswerViewKt")

package com.valnolio.inthegametv.interaction

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/**
 * Returns false instead of throwing when the context is null or has no UiModeManager.
 */
// Some callers write isTV(context).
@JvmName("isTVOf") fun isTV(context: Context?): Boolean = context.isTV()

fun Context?.isTV() : Boolean {
    val uiModeManager = this?.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager ?: return false
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}
