/*
 * Provides view, colour, bitmap and dp helpers. setGradient chooses a gradient drawable resource
 * from its layout flags and the current text direction, tints it, and installs it as a state-based
 * background that depends on whether the device is a TV. setBackgroundSelector does the same with
 * flat colours brightened through lighten. The bitmap helpers mirror images for right-to-left
 * layouts and scale them to a square pixel size derived from dp through dpToPixel.
 * Translation.isRTL() is read when each helper runs, so the result follows the direction current
 * at that moment.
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
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.isTV
import kotlin.math.min
import kotlin.math.roundToInt

fun View.setGradient(@ColorInt color:Int = 0, accent:Boolean = true, rtl:Boolean = false, context: Context, simple:Boolean = false, spaced:Boolean = false,
                     centered:Boolean = false,
                     // Other callers' names for the colour, the accent and the RTL flip (the drawables follow
                     // Translation.isRTL()), a vertical gradient, and no focus gradient on the pad keys.
                     color1: Int = color, startColor: Int = color1, isTop: Boolean = accent, corners: Boolean = accent,
                     noTransparencyLeft: Boolean = accent, isRtl: Boolean = rtl, switchAround45Deg: Boolean = rtl,
                     noTransparencyRight: Boolean = rtl, flipColors: Boolean = rtl, vertical: Boolean = false,
                     disabledInFocusMode: Boolean = false ): Unit {
   // Only startColor tints anything; color reaches it through the color1 default, so a caller
   // passing just color still tints with it.
   val color = startColor
   // accent holds only when isTop, corners and noTransparencyLeft are all true, and each of them
   // defaults to the accent parameter.
   val accent = isTop && corners && noTransparencyLeft
   var resID = if(Translation.isRTL()) R.drawable.focus_gradient_rtl else R.drawable.focus_gradient
   if(spaced){
      resID = if(Translation.isRTL()) R.drawable.focus_gradient_spaced_rtl else R.drawable.focus_gradient_spaced
   }
   // Later flags win: vertical overrides centered, which overrides spaced, and centered and
   // vertical have no RTL variant.
   if(centered){
      resID = R.drawable.horizontal_gradient
   }
   if(vertical){
      resID = R.drawable.vertical_gradient
   }
   val focused = resources.getDrawable(resID,null)
   if(spaced){
      // mutate gives this drawable its own state, so tinting layer 0 of the spaced LayerDrawable
      // does not alter other users of the same resource.
      focused.mutate()
      ((focused as? LayerDrawable)?.getDrawable(0))?.setColorFilter(color,PorterDuff.Mode.SRC_IN)
   }
   else{
      focused.setColorFilter(color,PorterDuff.Mode.SRC_IN)
   }
   // Touch devices with accent get a pressed/default selector, while TVs and non-accent views get
   // a focus selector so D-pad focus shows the gradient.
   if(!context.isTV() && accent){
      if(simple){
         background = focused
      }
      else{
         var pressedColor = ColorUtils.setAlphaComponent(color,128)

         var resID = if(Translation.isRTL()) R.drawable.pressed_gradient_rtl else R.drawable.pressed_gradient
         if(spaced){
            resID = if(Translation.isRTL()) R.drawable.pressed_gradient_spaced_rtl else R.drawable.pressed_gradient_spaced
         }
         val pressed = resources.getDrawable(resID,null)
         pressed.mutate()
         ((pressed as? LayerDrawable)?.getDrawable(0))?.setColorFilter(color,PorterDuff.Mode.SRC_IN)
         // StateListDrawable uses the first matching entry, so the pressed entry must precede the
         // empty set, which matches every state.
         val res = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(), focused)
            isAutoMirrored = true
         }
         background = res
      }
   }
   else{
      val res = StateListDrawable().apply {
         // With disabledInFocusMode the focused entry is omitted and the view stays transparent in
         // every state.
         if(!disabledInFocusMode) addState(intArrayOf(android.R.attr.state_focused), focused)
         addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
         isAutoMirrored = true
      }
      background = res
   }
}

fun View.setBackgroundSelector(@ColorInt color:Int): Unit {
   val focusedDrawable = GradientDrawable().apply {
      // lighten(1.0) doubles each channel up to 255; for example, a red of 64 becomes 128, and 200
      // becomes 255.
      setColor(ColorStateList.valueOf(color.lighten(1.0)))
   }
   val baseDrawable = GradientDrawable().apply {
      setColor(ColorStateList.valueOf(color))
   }
   val res = StateListDrawable().apply {
      addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
      addState(intArrayOf(), baseDrawable)
   }
   background = res
}


fun Int.lighten(fraction:Double):Int{
   var red = Color.red(this)
   var green = Color.green(this)
   var blue = Color.blue(this)
   red = red.lightenColor(fraction)
   green = green.lightenColor(fraction)
   blue = blue.lightenColor(fraction)
   val alpha = Color.alpha(this)
   // Alpha is carried over unchanged, and only red, green and blue are brightened.
   return Color.argb(alpha, red, green, blue)
}

private fun Int.lightenColor(fraction: Double):Int {
   // For example, 100 with fraction 0.5 gives 150.0; toInt truncates, so fractional results round
   // down.
   return min( this+ (this * fraction), 255.0).toInt()
}

fun Bitmap.flipIfNeeded(): Bitmap {
   return if(Translation.isRTL()){
      flippedHorizontal()
   } else this
}

fun Bitmap.flippedHorizontal(): Bitmap {
   val m = Matrix()
   // A negative x scale mirrors left to right, and createBitmap returns a bitmap of the same width
   // and height with filtering on.
   m.preScale(-1f, 1f)
   val dst = Bitmap.createBitmap(this, 0, 0, width, height, m, true)
   return dst
}

fun String?.asUri(): Uri? {
   // Any exception from Uri.parse is turned into a null result instead of propagating.
   return try {
      Uri.parse(this)
   } catch (e: Exception) {
      null
   }
}

fun Bitmap.resizeDown(sizeDP: Int, context: Context?): Bitmap? {
   return resize(sizeDP, context, false)
}

fun Bitmap.resize(sizeDP: Int, context: Context?, canEnlarge: Boolean = true): Bitmap? {
   // A null context, or a context that is not an Activity, makes the result null.
   context ?: return null
   val display = (context as? Activity)?.windowManager?.defaultDisplay ?: return null
   val dm = DisplayMetrics()
   display.getRealMetrics(dm)
   var size = sizeDP.dpToPixel(context)
   // 4K screens reporting a 1080p height at density 4 need twice the size
   size = if(dm.heightPixels ==1080 && dm.density == 4f){
      size * 2
   } else size

   // With canEnlarge false, an image already inside the size-by-size box comes back as the same
   // instance.
   if (!canEnlarge && this.height <= size && this.width <= size) return this
   if (this.height == size && this.width == size) return this
   // The output is always square, so non-square images are stretched with different x and y
   // factors.
   return this.resize(size, size)
}


fun Bitmap.resize(newWidth: Int, newHeight: Int): Bitmap? {
   val image = this

   val resizedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)

   val scaleX: Float = newWidth / image.width.toFloat()
   val scaleY: Float = newHeight / image.height.toFloat()
   val pivotX = newWidth / 2f
   val pivotY = newHeight / 2f


   val scaleMatrix = Matrix()
   scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY)

   val canvas = Canvas(resizedBitmap)
   canvas.matrix = scaleMatrix
   // Drawing centred on the pivot and scaling about it fills the target exactly; for example,
   // 100x50 into 200x200 is drawn at (50,75) and stretched to (0,0)-(200,200).
   canvas.drawBitmap(image, pivotX - image.width / 2, pivotY - image.height / 2, Paint(Paint.FILTER_BITMAP_FLAG))

   return resizedBitmap
}


// Some callers write dpToPixel(dp, context).
@JvmName("dpToPixelOf") fun dpToPixel(dp: Int, context: Context?): Int = dp.dpToPixel(context)

fun Int.dpToPixel(context: Context?): Int {
   // Without a context the dp value is returned unconverted.
   context ?: return this
   val density = context.applicationContext.resources.displayMetrics.density
   // For example, 3 dp at density 1.5 is 4.5, which roundToInt makes 5.
   return (this * density).roundToInt()
}

fun Double.dpToPixel(context: Context?): Double {
   context ?: return this
   val density = context.applicationContext.resources.displayMetrics.density
   // The Double result is still rounded to a whole pixel count.
   return (this * density).roundToInt().toDouble()
}

// Some callers read it as a property.
@get:JvmName("isPortraitValue") val Context.isPortrait: Boolean get() = isPortrait()

fun Context.isPortrait():Boolean{
   // Landscape, square or undefined orientations all count as not portrait.
   return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}
