/*
 * Parses colour strings with Color.parseColor and applies them to a view's background or
 * background tint, with object-level wrappers forwarding to the extensions. A null colour or null
 * view changes nothing. An unparseable colour has its stack trace printed and is ignored rather
 * than thrown.
 */
package com.valnolio.inthegametv.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

object ViewUtils {

  // Callers also write ViewUtils.x(receiver, ...): these forward to the extensions below (JVM names kept apart).
  @JvmName("setBackgroundTintHexColorOf") fun setBackgroundTintHexColor(view: View?, color: String?) = view.setBackgroundTintHexColor(color)
  @JvmName("setBackgroundHexColorOf") fun setBackgroundHexColor(view: View?, color: String?) = view.setBackgroundHexColor(color)
  fun View?.setBackgroundTintHexColor(color: String?) {
    try {
      if (color != null) {
        // ColorStateList.valueOf gives the same colour for every view state.
        this?.backgroundTintList = ColorStateList.valueOf(Color.parseColor(color))
      }
    } catch (e: IllegalArgumentException) {
      e.printStackTrace()
    }
  }

  fun View?.setBackgroundHexColor(color: String?) {
    try {
      if (color != null) {
        this?.setBackgroundColor(Color.parseColor(color))
      }
    } catch (e: IllegalArgumentException) {
      e.printStackTrace()
    }
  }
}
