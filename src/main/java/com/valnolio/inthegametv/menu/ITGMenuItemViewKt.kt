/*
 * Reports whether the device's current UI mode is television, callable from Java under a fixed
 * class name.
 */
@file:JvmName("ITGMenuItemViewKt")

package com.valnolio.inthegametv.menu

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

fun isTV(context: Context?): Boolean {
    // A null context or a missing service makes the comparison null-safe and returns false.
    return ((context?.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
}
