/*
 * Turns raw touches on a view into swipe and tap callbacks on a SwipeListener. ACTION_DOWN stores
 * the start point, and ACTION_UP measures the distance from it. A move beyond minDistance pixels
 * on the vertical axis takes priority over one on the horizontal axis, and anything shorter counts
 * as a tap.
 */
package com.valnolio.inthegametv.utils

import android.content.Context
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class SwipeGestureListener(
    private val listener: SwipeListener,
    private val context: Context,
    private val minDistance: Int = DEFAULT_SWIPE_MIN_DISTANCE
) : View.OnTouchListener {
    /**
     * Start point of the current gesture in view coordinates, written on down and read on up.
     */
    private var anchorX = 0f
    private var anchorY = 0f

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                anchorX = event.x
                anchorY = event.y
                return true
            }
            MotionEvent.ACTION_UP -> {
                when {
                    // With the default of 200, a down at (100,100) and an up at (150,400) give a
                    // dy of 300, so onSwipeDown fires even though dx is 50.
                    abs(event.y - anchorY) > minDistance -> {
                        // vertical swipe
                        if (event.y > anchorY) {
                            listener.onSwipeDown()
                        } else {
                            listener.onSwipeUp()
                        }
                    }
                    abs(event.x - anchorX) > minDistance -> {
                        // horizontal swipe
                        if (event.x > anchorX) {
                            listener.onSwipeRight()
                        } else {
                            listener.onSwipeLeft()
                        }
                    }
                    else -> {
                        // tap
                        view.performClick()
                        val metrics = context.resources.displayMetrics

                        val areaWidth = listener.getTapAreaWidth()
                        val areaHeight = listener.getTapAreaHeight()
                        // The tap area is measured from the view's top-left corner and tested
                        // against the down point, not the up point.
                        if (anchorX < areaWidth && anchorY < areaHeight) {
                            listener.onTap()
                        }
                    }
                }
                return true
            }
        }
        return true
    }

    private fun convertDpToPixel(context: Context, dp: Int): Int {
        val density = context.applicationContext.resources.displayMetrics.density
        return Math.round(dp.toFloat() * density)
    }

    companion object {
        const val DEFAULT_SWIPE_MIN_DISTANCE = 200
    }

}
