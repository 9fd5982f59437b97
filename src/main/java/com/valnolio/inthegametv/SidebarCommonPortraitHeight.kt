/*
 * Supplies, when invoked, the overlay's common portrait sidebar height, read from dimension
 * resources in whole pixels.
 */
package com.valnolio.inthegametv

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class SidebarCommonPortraitHeight(private val overlay: ITGOverlayView) :
    Lambda<Int>(0), Function0<Int> {
    override fun invoke(): Int {
        return overlay.resources.getDimensionPixelSize(R.dimen.sidebar_height_portrait_common)
    }
}
