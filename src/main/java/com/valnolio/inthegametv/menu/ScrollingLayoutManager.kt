/*
 * A linear layout manager whose smooth scrolls run through a custom LinearSmoothScroller at a
 * fixed, slower speed.
 */
package com.valnolio.inthegametv.menu

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

internal class ScrollingLayoutManager(val context: Context) :
    LinearLayoutManager(context) {
    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        val smoothScroller = object : LinearSmoothScroller(context) {
            // Scrolls slower than the default LinearSmoothScroller speed
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // The result is milliseconds per pixel: at 320 dpi this is about 0.94 ms, so 1000
                // px take roughly 0.94 s, twelve times the stock 25f/densityDpi.
                return 300f / displayMetrics.densityDpi
            }
        }

        // Takes the adapter position; the scroller keeps moving until that item is laid out and
        // then settles it into view.
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }
}
