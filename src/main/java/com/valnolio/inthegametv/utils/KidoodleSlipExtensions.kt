/*
 * Applies a TimerSettings object to an inflated view tree by finding child views by id and setting
 * a margin, text colors, backgrounds and visibility on them. Settings left null mostly leave their
 * views as they are, and the children looked up with ?. may be absent from the layout. The steps
 * run in a fixed order, so a later step overwrites an earlier one wherever both touch the same
 * view, as happens with the level and points text colors and the timerView background.
 */
package com.valnolio.inthegametv.utils

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.TimerSettings
import com.valnolio.inthegametv.utils.ImageUtils.setBackgroundImage
import com.valnolio.inthegametv.utils.ViewUtils.setBackgroundHexColor

object KidoodleSlipExtensions {

    // Callers also write KidoodleSlipExtensions.x(receiver, ...): these forward to the extensions below (JVM names kept apart).
    @JvmName("setupTimerOf") internal fun setupTimer(view: View, timerSettings: TimerSettings, showBorder: Boolean, itgEnvironment: ITGEnvironment) = view.setupTimer(timerSettings, showBorder, itgEnvironment)

    internal fun View.setupTimer(
        timerSettings: TimerSettings,
        showBorder: Boolean,
        itgEnvironment: ITGEnvironment
    ) {
        // The cast assumes the bottom-buttons view sits in a parent with margin layout params, and
        // showBorder picks which of two dimension resources becomes its top margin.
        findViewById<View>(R.id.itg_bottom_buttons).apply {
            (layoutParams as ViewGroup.MarginLayoutParams).topMargin = resources.getDimensionPixelSize(
                if (showBorder) R.dimen.slip_tv_timer_padding
                else R.dimen.slip_tv_no_timer_padding
            )
            // Assigning the same params back through setLayoutParams requests a new layout, so the
            // margin that was changed in place takes effect.
            layoutParams = layoutParams
        }

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, and
        // nothing in this method catches it.
        timerSettings.textColor?.also {
            val parsedColor = Color.parseColor(it)

            findViewById<TextView>(R.id.timerText)?.setTextColor(parsedColor)
            findViewById<TextView>(R.id.timerText2)?.setTextColor(parsedColor)

            // LEVEL AND POINTS (if exists)
            findViewById<TextView>(R.id.tvLevel)?.setTextColor(parsedColor)
            findViewById<TextView>(R.id.tvLevelLabel)?.setTextColor(parsedColor)
            findViewById<TextView>(R.id.tvCredits)?.setTextColor(parsedColor)
            findViewById<TextView>(R.id.tvCreditsLabel)?.setTextColor(parsedColor)
            findViewById<TextView>(R.id.tvExPoints)?.setTextColor(parsedColor)
        }

        // When showBackgroundImage is true but backgroundImage is null, the timer background stays
        // untouched; false or null takes the hex color path instead.
        if (timerSettings.showBackgroundImage == true)
            timerSettings.backgroundImage?.apply {
                findViewById<View>(R.id.timerView)?.setBackgroundImage(this, itgEnvironment)
            }
        else
            findViewById<View>(R.id.timerView)?.setBackgroundHexColor(timerSettings.backgroundColor)

        // This runs after the textColor step above, so a non-null pointsAndLevelTextColor replaces
        // that color on the level and points views.
        timerSettings.pointsAndLevelTextColor?.apply {
            // LEVEL AND POINTS (if exists)
            val parsedColor = Color.parseColor(this)

            findViewById<TextView>(R.id.tvLevel)?.setTextColor(parsedColor)
            findViewById<TextView>(R.id.tvLevelLabel)?.setTextColor(parsedColor)
            findViewById<TextView>(R.id.tvCredits)?.setTextColor(parsedColor)
            findViewById<TextView>(R.id.tvCreditsLabel)?.setTextColor(parsedColor)
            findViewById<TextView>(R.id.tvExPoints)?.setTextColor(parsedColor)

        }

        // This image also goes onto timerView, replacing whatever background the earlier step set
        // there.
        if (timerSettings.showPointsAndLevelBackgroundImage == true) {
            timerSettings.pointsAndLevelBackgroundImage?.apply {

                findViewById<View>(R.id.timerView).setBackgroundImage(this, itgEnvironment)
                findViewById<View>(R.id.user_points)?.setBackgroundImage(this, itgEnvironment)
            }
        } else {
            timerSettings.pointsAndLevelBackgroundColor?.apply {
                val parsedColor = Color.parseColor(this)
                findViewById<View>(R.id.flLevelContainer).setBackgroundColor(parsedColor)
                findViewById<View>(R.id.flPointsContainer)?.setBackgroundColor(parsedColor)
            }
        }

        // A null show leaves both buttons' visibility as it was; true shows them and false removes
        // them from layout.
        timerSettings.buttonsSettings?.show?.also {
            findViewById<View>(R.id.menuButton)?.visibility = if (it) View.VISIBLE else View.GONE
            findViewById<View>(R.id.closeButton)?.visibility = if (it) View.VISIBLE else View.GONE
        }

        timerSettings.buttonsSettings?.textColor?.apply {
            val parsedColor = Color.parseColor(this)
            findViewById<TextView>(R.id.menuButton)?.setTextColor(parsedColor)
            findViewById<TextView>(R.id.closeButton)?.setTextColor(parsedColor)
        }

        findViewById<View>(R.id.flLevelContainer).run {
            // A null pointsAndLevelShow counts as false, so both containers stay hidden unless it
            // is explicitly true.
            visibility = if (timerSettings.pointsAndLevelShow ?: false) View.VISIBLE else View.GONE
        }
        findViewById<View>(R.id.flPointsContainer).run {
            visibility = if (timerSettings.pointsAndLevelShow ?: false) View.VISIBLE else View.GONE
        }

        timerSettings.buttonsSettings?.apply {
            backgroundColor?.also { bgColor ->
                val parsedColor = Color.parseColor(bgColor)
                findViewById<TextView>(R.id.menuButton)?.apply {
                    setBackgroundSelector(parsedColor)
                }
                findViewById<TextView>(R.id.closeButton)?.apply {
                    setBackgroundSelector(parsedColor)
                }
            }
        }

    }

}
