/*
 * Callbacks that SwipeGestureListener raises, plus the tap-area bounds it checks taps against.
 */
package com.valnolio.inthegametv.utils

interface SwipeListener {
    fun onSwipeUp()
    fun onSwipeDown()
    fun onSwipeLeft()
    fun onSwipeRight()
    fun onTap()
    fun getTapAreaWidth(): Int
    fun getTapAreaHeight(): Int
}
