/*
 * Helpers for view backgrounds, colours, bitmaps and sizes. setGradient and setBackgroundSelector
 * build StateListDrawables from tinted gradient resources or from GradientDrawables, and the
 * latter lighten their colour through lighten. Bitmaps are mirrored when Translation.isRTL() is
 * true. resize(sizeDP, ...) converts dp with dpToPixel and then draws into a new square bitmap
 * through resize(width, height). The remaining helpers parse strings into Uri values and read the
 * orientation.
 */
package com.valnolio.inthegametv.utils

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.util.DisplayMetrics
import android.util.StateSet
import android.view.Display
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import androidx.core.graphics.ColorUtils
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.isTV
import kotlin.math.roundToInt

fun View.setGradient(
    @ColorInt color: Int,
    accent: Boolean,
    rtl: Boolean,
    context: Context,
    flat: Boolean = false,
    spaced: Boolean = false,
    centered: Boolean = false,
) {
    // spaced replaces the plain gradient and centered overrides both, so centered wins even when
    // spaced is also set; each non-centered choice has a separate drawable picked when
    // Translation.isRTL() is true.
    var resID =
        if (Translation.isRTL()) R.drawable.focus_gradient_rtl else R.drawable.focus_gradient
    if (spaced) resID =
        if (Translation.isRTL()) R.drawable.focus_gradient_spaced_rtl else R.drawable.focus_gradient_spaced
    if (centered) resID = R.drawable.horizontal_gradient

    val focused = resources.getDrawable(resID, null)

    // The spaced drawable is mutated before its first layer alone is tinted, so the tint stays on
    // this instance rather than on the state shared with other loads of the same resource; the
    // other layers keep their own colours.
    if (spaced) {
        focused.mutate()
        (focused as? LayerDrawable)?.getDrawable(0)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    } else {
        focused.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
    // When isTV(context) is false and accent is set, the view gets either a fixed gradient (flat)
    // or a pressed/normal pair; otherwise the gradient shows only while focused and the view is
    // transparent the rest of the time.
    if ((!isTV(context)) and (accent)) {
        if (flat) {
            this.background = focused
        } else {
            ColorUtils.setAlphaComponent(color, 128)
            var resIDPressed =
                if (Translation.isRTL()) R.drawable.pressed_gradient_rtl else R.drawable.pressed_gradient
            if (spaced) resIDPressed =
                if (Translation.isRTL()) R.drawable.pressed_gradient_spaced_rtl else R.drawable.pressed_gradient_spaced
            val pressed = resources.getDrawable(resIDPressed, null)
            pressed.mutate()
            (pressed as? LayerDrawable)?.getDrawable(0)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)

            // StateListDrawable uses the first entry whose states match, so the WILD_CARD fallback
            // must be added last or it would hide the specific state.
            this.background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_pressed), pressed)
                addState(StateSet.WILD_CARD, focused)
                isAutoMirrored = true
            }
        }
    } else {
        this.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(StateSet.WILD_CARD, ColorDrawable(Color.TRANSPARENT))
            isAutoMirrored = true
        }
    }
}

/**
 * The focused state uses lighten(1.0), which doubles each RGB channel up to 255: 0x336699 becomes
 * 0x66CCFF. The unfocused state uses the colour as given.
 */
fun View.setBackgroundSelector(@ColorInt color: Int) {
    val selectedColorDrawable = GradientDrawable().apply {
        setColor(ColorStateList.valueOf(color.lighten(1.0)))
    }
    val backgroundDrawable = GradientDrawable().apply {
        setColor(ColorStateList.valueOf(color))
    }

    this.background = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), selectedColorDrawable)
        addState(StateSet.WILD_CARD, backgroundDrawable)
    }
}

/**
 * Multiplies red, green and blue by 1 + fraction, caps them at 255 and truncates them, keeping
 * alpha: with fraction 0.5, a channel of 101 becomes 151 and one of 200 becomes 255.
 */
fun @receiver:ColorInt Int.lighten(fraction: Double): Int {
    var red = Color.red(this)
    var green = Color.green(this)
    var blue = Color.blue(this)
    red = red.lightenColor(fraction)
    green = green.lightenColor(fraction)
    blue = blue.lightenColor(fraction)
    val alpha: Int = Color.alpha(this)
    return Color.argb(alpha, red, green, blue)
}

private fun @receiver:IntRange(from = 0, to = 255) Int.lightenColor(fraction: Double): Int {
    return (this + this * fraction).coerceAtMost(255.0).toInt()
}


fun Bitmap.flipIfNeeded(): Bitmap {
    return if (Translation.isRTL()) flippedHorizontal() else this
}

fun Bitmap.flippedHorizontal(): Bitmap {
    val matrix = Matrix()
    matrix.preScale(-1f, 1f)
    val flipped = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
    return flipped
}

/**
 * Any exception thrown by Uri.parse yields null instead.
 */
fun String?.asUri(): Uri? {
    return try {
        Uri.parse(this)
    } catch (e: Exception) {
        null
    }
}


fun Bitmap.resizeDown(sizeDP: Int, context: Context?): Bitmap? {
    return resize(sizeDP, context, canEnlarge = false)
}

/**
 * Returns null unless context is an Activity whose window manager gives a display. 48 dp at
 * density 2.0 gives 96 px. A display reporting 1080 px height at density 4.0 doubles that, so 48
 * dp gives 384 px. The result is always size×size, so non-square input is stretched.
 */
fun Bitmap.resize(sizeDP: Int, context: Context?, canEnlarge: Boolean = true): Bitmap? {
    if (context == null) return null
    val activity: Activity? = context as? Activity
    val display: Display? = activity?.windowManager?.getDefaultDisplay()
    if (display == null) return null
    val metrics = DisplayMetrics()
    display.getRealMetrics(metrics)
    var size = sizeDP.dpToPixel(context)
    // 4K screens reporting a 1080p height at 4x density get twice the size
    if (metrics.heightPixels == 1080 && metrics.density == 4.0f) {
        size *= 2
    }
    // Without enlargement, a bitmap fitting inside the square comes back as is: 64×80 against 96
    // stays, while 128×64 is still scaled to 96×96.
    if (!canEnlarge) {
        if ((this.height <= size) and (this.width <= size)) {
            return this
        }
    }
    if ((this.height == size) and (this.width == size)) {
        return this
    }
    return resize(size, size)
}

/**
 * The bitmap is drawn centred in a new ARGB_8888 bitmap while the matrix scales about the centre.
 * Resizing 200×100 to 100×100 draws it at (-50, 0). Scaling x by 0.5 around 50 then maps -50..150
 * onto 0..100, so the edges meet the new edges.
 */
fun Bitmap.resize(newWidth: Int, newHeight: Int): Bitmap? {
    val scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)

    val ratioX = newWidth / width.toFloat()
    val ratioY = newHeight / height.toFloat()
    val middleX = newWidth / 2.0f
    val middleY = newHeight / 2.0f

    val scaleMatrix = Matrix()
    scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

    val canvas = Canvas(scaledBitmap)
    canvas.setMatrix(scaleMatrix)
    canvas.drawBitmap(
        this, middleX - (width / 2), middleY - (height / 2), Paint(
            Paint.FILTER_BITMAP_FLAG
        )
    )
    return scaledBitmap
}

/**
 * Multiplies by the application's density and rounds to the nearest integer, with halves going up:
 * 3 dp at density 1.5 is 4.5, giving 5. A null context returns the value unconverted.
 */
fun Int.dpToPixel(context: Context?): Int {
    if (context == null) return this
    val density = context.applicationContext.resources.displayMetrics.density
    return (this.toFloat() * density).roundToInt()
}
/**
 * Same conversion, still rounded to a whole pixel count before returning a Double.
 */
fun Double.dpToPixel(context: Context?): Double {
    if (context == null) return this
    val density = context.applicationContext.resources.displayMetrics.density
    return (this * density).roundToInt().toDouble()
}

/**
 * Only ORIENTATION_PORTRAIT counts; landscape and undefined both give false.
 */
fun Context.isPortrait(): Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}
