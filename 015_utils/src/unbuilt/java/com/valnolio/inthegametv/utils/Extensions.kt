/*
 * Builds tinted gradient backgrounds for views, plus horizontal mirroring of bitmaps for
 * right-to-left layouts. Both parts pick their right-to-left variant from Translation.isRTL(). On
 * touch devices with accent, the background is either the solid tinted gradient or a
 * pressed/default state list; otherwise the gradient appears only while the view is focused.
 */
package com.valnolio.inthegametv.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.isTV

internal fun View.setGradient(
    @ColorInt color: Int,
    accent: Boolean,
    rtl: Boolean,
    context: Context,
    solid: Boolean = false,
) {
    val focusRes = if (Translation.isRTL()) {
         R.drawable.focus_gradient_rtl
    } else {
         R.drawable.focus_gradient
    }
    val focused = resources.getDrawable(focusRes, null).apply {
        // SRC_IN keeps the drawable's alpha shape but replaces its colour with the given colour.
        setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    if (!context.isTV && accent) {
        if (solid) {
            background = focused
        } else {
            // Alpha 128 of 255 is about half opacity, so 0xFF2196F3 becomes 0x802196F3.
            val pressedColor = ColorUtils.setAlphaComponent(color, 128)
            val pressedRes =
                if (Translation.isRTL()) R.drawable.pressed_gradient_rtl else R.drawable.pressed_gradient
            val pressed = resources.getDrawable(pressedRes, null).apply {
                setColorFilter(pressedColor, PorterDuff.Mode.SRC_IN)
            }

            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_pressed), pressed)
                // A StateListDrawable uses the first matching entry, so this empty catch-all must
                // come after the pressed state.
                addState(intArrayOf(), focused)
                isAutoMirrored = true
            }
        }
    } else {
        // On TV (or without accent) the gradient only shows while the view is focused
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(), ColorDrawable(android.graphics.Color.TRANSPARENT))
            isAutoMirrored = true
        }
    }
}

fun Bitmap.flipIfNeeded(): Bitmap {
    // When not right-to-left this returns the same instance, not a copy.
    return if (Translation.isRTL()) flippedHorizontal() else this
}

fun Bitmap.flippedHorizontal(): Bitmap {
    val matrix = Matrix().apply {
        preScale(-1f, 1f)
    }
    // The negative x scale mirrors the pixels; filtering is enabled, and the result keeps the
    // original width and height.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
