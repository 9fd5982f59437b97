/*
 * Holds nullable display settings for a timer and its points-and-level panel, and hands the sprite
 * image URL to SpriteUtils, which delivers the resulting bitmap slices to a callback.
 */
package com.valnolio.inthegametv.network

import android.graphics.Bitmap
import com.valnolio.inthegametv.utils.SpriteUtils

data class TimerSettings(
    val type: String?,
    val textColor: String?,
    val fontFamily: String?,
    val backgroundColor: String?,
    val backgroundImage: String?,
    val showBackgroundImage: Boolean?,
    val spriteImageURL: String?,
    val pointsAndLevelShow: Boolean?,
    val pointsAndLevelTextColor: String?,
    val pointsAndLevelFontFamily: String?,
    val pointsAndLevelBackgroundColor: String?,
    val pointsAndLevelBackgroundImage: String?,
    val showPointsAndLevelBackgroundImage: Boolean?,
    val buttonsSettings: ButtonSettings?
) {
    // Prepare sprite slices using SpriteUtils
    fun prepareSlices(itgEnvironment: ITGEnvironment? = null, onReady: (List<Bitmap>) -> Unit) {
        // With a null or empty sprite URL this returns at once and onReady is never called, so
        // callers must not wait on it.
        if (spriteImageURL.isNullOrEmpty()) return
        SpriteUtils.prepareSlices(
            spriteImageURL,
            itgEnvironment,
            99,
            20,
            110,
            onReady
        )
    }
}
