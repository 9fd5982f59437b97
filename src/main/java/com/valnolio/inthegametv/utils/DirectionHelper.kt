/*
 * Tells whether a focus direction points to a view's start or end. In left-to-right layouts
 * FOCUS_LEFT is start and FOCUS_RIGHT is end; otherwise they swap.
 */
package com.valnolio.inthegametv.utils

import android.view.View

object DirectionHelper {

    // Callers also write DirectionHelper.x(receiver, ...): these forward to the extensions below (JVM names kept apart).
    @JvmName("isDirectionStartOf") fun isDirectionStart(view: View, direction: Int) = view.isDirectionStart(direction)
    @JvmName("isDirectionEndOf") fun isDirectionEnd(view: View, direction: Int) = view.isDirectionEnd(direction)

    fun View.isDirectionStart(direction: Int): Boolean {
        // Directions other than FOCUS_LEFT and FOCUS_RIGHT, such as FOCUS_UP, always give false.
        return if (layoutDirection == View.LAYOUT_DIRECTION_LTR) direction == View.FOCUS_LEFT else direction == View.FOCUS_RIGHT
    }

    fun View.isDirectionEnd(direction: Int): Boolean {
        return if (layoutDirection == View.LAYOUT_DIRECTION_LTR) direction == View.FOCUS_RIGHT else direction == View.FOCUS_LEFT
    }
}
