package com.valnolio.inthegametv.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

object ViewUtils {
  /**
   * Unparseable colors throw IllegalArgumentException, caught here so the view keeps its tint; a
   * null view or color does nothing.
   */
  fun View?.setBackgroundTintHexColor(color: String?) {
    try {
      if (color != null) {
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
