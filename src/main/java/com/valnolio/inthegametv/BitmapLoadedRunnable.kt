/*
 * Scales a loaded bitmap to a 20dp square and sets it as the left compound drawable of the poll
 * answer view's answer button.
 */
package com.valnolio.inthegametv

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.appcompat.widget.AppCompatButton

internal class BitmapLoadedRunnable(
    private val view: ITGPollAnswerView,
    private val bitmap: Bitmap?
) : Runnable {
    override fun run() {
        // A null bitmap leaves the button untouched.
        if (bitmap == null) return

        val context = view.context
        val pixels = view.convertDpToPixel(context, 20)
        // Both sides use the same pixel count, so non-square bitmaps are stretched to a square.
        val newBitmap = Bitmap.createScaledBitmap(bitmap, pixels, pixels, false)
        val drawable = BitmapDrawable(view.resources, newBitmap)
        view.findViewById<AppCompatButton>(R.id.answerButton)
            .setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        // Redraws the button so the new icon shows.
        view.findViewById<AppCompatButton>(R.id.answerButton).invalidate()
    }
}
