/*
 * Helpers for building view backgrounds, mirroring bitmaps and parsing URIs. setGradient picks a
 * focus drawable by right-to-left layout and spacing, tints it with the given color, and then
 * wraps it by device type. On non-TV devices with accent set, it wraps the drawable in a
 * pressed/default state list unless borderless. Otherwise the drawable shows only while focused.
 */
package com.valnolio.inthegametv.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.isTV

fun View.setGradient(@ColorInt color: Int, accent: Boolean, rtl: Boolean, context: Context, borderless: Boolean = false, spaced: Boolean = false) {
  val resID = if (Translation.isRTL()) if (spaced) R.drawable.focus_gradient_spaced_rtl else R.drawable.focus_gradient_rtl
  else if (spaced) R.drawable.focus_gradient_spaced else R.drawable.focus_gradient
  val focused: Drawable = resources.getDrawable(resID, null)
  // mutate gives this drawable its own state, so tinting its layer does not alter other drawables
  // loaded from the same resource.
  if (spaced) focused.mutate()
  // Only layer 0 of the spaced drawable is tinted, so any other layers keep their own colors.
  if (spaced) (focused as? LayerDrawable)?.let {
    it.getDrawable(0)?.let {
      it.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
  } else
    focused.setColorFilter(color, PorterDuff.Mode.SRC_IN)
  if (context.isTV().not() && accent) {
    if (borderless)
      background = focused
    else {
      val alphaColor = ColorUtils.setAlphaComponent(color, 128)
      val pressedResID = if (Translation.isRTL()) if (spaced) R.drawable.pressed_gradient_spaced_rtl else R.drawable.pressed_gradient_rtl
      else if (spaced) R.drawable.pressed_gradient_spaced else R.drawable.pressed_gradient
      val pressed: Drawable = resources.getDrawable(pressedResID, null)
      pressed.mutate()
      (pressed as? LayerDrawable)?.let { it.getDrawable(0)?.setColorFilter(color, PorterDuff.Mode.SRC_IN) }
      val res: StateListDrawable = StateListDrawable()
      // A StateListDrawable uses the first entry whose states match, so the pressed entry must
      // come before the empty catch-all entry.
      res.addState(intArrayOf(android.R.attr.state_pressed), pressed)
      res.addState(intArrayOf(), focused)
      res.isAutoMirrored = true
      background = res
    }
  } else {
    val res: StateListDrawable = StateListDrawable()
    res.addState(intArrayOf(android.R.attr.state_focused), focused)
    // When the view is not focused, the background is transparent.
    res.addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
    res.isAutoMirrored = true
    background = res
  }
}

fun Bitmap.flipIfNeeded(): Bitmap {
  return if (Translation.isRTL())
    flippedHorizontal()
  else this
}

fun Bitmap.flippedHorizontal(): Bitmap {
  // A scale of -1 on x mirrors the image left to right, and createBitmap returns a new bitmap with
  // filtering enabled.
  val matrix = Matrix().apply { preScale(-1f, 1f) }
  return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

fun String?.asUri(): Uri? {
  return try {
    // A null receiver gives null, and any exception from parsing also gives null.
    this?.let { Uri.parse(it) }
  } catch (e: Exception) {
    null
  }
}
