package com.valnolio.inthegametv.utils

import android.view.View

object DirectionHelper {

    /**
     * In RTL layouts the start side is FOCUS_RIGHT; up, down and other directions return false.
     */
    fun View.isDirectionStart(direction: Int): Boolean {
        return if (layoutDirection == View.LAYOUT_DIRECTION_LTR) direction == View.FOCUS_LEFT else direction == View.FOCUS_RIGHT
    }

    fun View.isDirectionEnd(direction: Int): Boolean {
        return if (layoutDirection == View.LAYOUT_DIRECTION_LTR) direction == View.FOCUS_RIGHT else direction == View.FOCUS_LEFT
    }
}
