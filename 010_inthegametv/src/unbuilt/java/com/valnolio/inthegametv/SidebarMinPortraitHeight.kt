/*
 * Returns the minimum portrait sidebar height in pixels, read from the overlay's resources on each
 * call.
 */
package com.valnolio.inthegametv

internal class SidebarMinPortraitHeight(private val overlay: ITGOverlayView) :
  () -> Int {
  override fun invoke(): Int =
    overlay.resources.getDimensionPixelSize(R.dimen.sidebar_height_portrait_min)
}
