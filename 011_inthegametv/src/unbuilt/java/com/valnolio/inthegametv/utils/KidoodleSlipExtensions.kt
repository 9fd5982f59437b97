/*
 * Applies a TimerSettings object to an already inflated timer layout: the bottom-button margin,
 * text colors, timer and points backgrounds, and the visibility and colors of the menu and close
 * buttons. The steps run in a fixed order, and later steps can override earlier ones, so
 * reordering them changes the result. Nullable settings that are null leave the matching views as
 * they were. Each color string goes through Color.parseColor, which throws on text that is not a
 * color such as "#RRGGBB" or "#AARRGGBB".
 */
package com.valnolio.inthegametv.utils

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.TimerSettings

object KidoodleSlipExtensions {
    /**
     * Extension function to fill timer view data
     */
    internal fun View.setupTimer(
        timerSettings: TimerSettings,
        showBorder: Boolean,
        itgEnvironment: ITGEnvironment
    ) {
        val bottomButtons = findViewById<View>(R.id.itg_bottom_buttons)
        // The cast throws if the buttons' parent does not give them margin layout params.
        val params = bottomButtons.layoutParams as ViewGroup.MarginLayoutParams
        // showBorder only picks which dimension resource becomes the top margin.
        params.topMargin = resources.getDimensionPixelSize(
            if (showBorder) R.dimen.slip_tv_timer_padding else R.dimen.slip_tv_no_timer_padding
        )
        bottomButtons.layoutParams = params

        // timer colors
        timerSettings.textColor?.let {
            // For example, "#FF0000" parses to opaque red and is applied to every view below that
            // is present.
            val textColor = Color.parseColor(it)
            findViewById<TextView>(R.id.timerText)?.setTextColor(textColor)

            // The level, credits and points labels are colored here too, but
            // pointsAndLevelTextColor below overwrites them when it is set.
            findViewById<TextView>(R.id.timerText2)?.setTextColor(textColor)
            findViewById<TextView>(R.id.tvLevel)?.setTextColor(textColor)
            findViewById<TextView>(R.id.tvLevelLabel)?.setTextColor(textColor)
            findViewById<TextView>(R.id.tvCredits)?.setTextColor(textColor)
            findViewById<TextView>(R.id.tvCreditsLabel)?.setTextColor(textColor)
            findViewById<TextView>(R.id.tvExPoints)?.setTextColor(textColor)
        }


        // timer background: image when enabled, otherwise the hex color
        if (timerSettings.showBackgroundImage == true) {
            // When the image flag is true but no image is given, the timer background is left
            // unchanged and the hex color is not applied.
            timerSettings.backgroundImage?.let {
                findViewById<View>(R.id.timerView)?.let { timerView ->
                    ImageUtils.setBackgroundImage(timerView, it, itgEnvironment)
                }
            }
        } else {
            findViewById<View>(R.id.timerView)?.let { timerView ->
                ViewUtils.setBackgroundHexColor(timerView, timerSettings.backgroundColor)
            }
        }

        // timer points and level colors
        timerSettings.pointsAndLevelTextColor?.let {
            // This runs after the general text color, so these five labels end up with this color
            // when both colors are set.
            val textColor = Color.parseColor(it)
            findViewById<TextView>(R.id.tvLevel)?.setTextColor(textColor)
            findViewById<TextView>(R.id.tvLevelLabel)?.setTextColor(textColor)
            findViewById<TextView>(R.id.tvCredits)?.setTextColor(textColor)
            findViewById<TextView>(R.id.tvCreditsLabel)?.setTextColor(textColor)
            findViewById<TextView>(R.id.tvExPoints)?.setTextColor(textColor)
        }


        // points and level background: image when enabled, otherwise the color
        if (timerSettings.showPointsAndLevelBackgroundImage == true) {
            timerSettings.pointsAndLevelBackgroundImage?.let {
                // This replaces whatever timer background the earlier step set, so the points
                // image wins when both image flags are true.
                val timerView = findViewById<View>(R.id.timerView)
                ImageUtils.setBackgroundImage(timerView, it, itgEnvironment)

                findViewById<View>(R.id.user_points)?.let { userPointsView ->
                    ImageUtils.setBackgroundImage(userPointsView, it, itgEnvironment)
                }
            }
        } else {
            // Both containers share one parsed color, and a null color leaves their backgrounds
            // unchanged.
            timerSettings.pointsAndLevelBackgroundColor?.let { color ->
                val parsedColor = Color.parseColor(color)
                findViewById<View>(R.id.flLevelContainer).setBackgroundColor(parsedColor)
                findViewById<View>(R.id.flPointsContainer)?.setBackgroundColor(parsedColor)
            }
        }


        // A null show value leaves both buttons' current visibility as it is.
        timerSettings.buttonsSettings?.show?.let { show ->
            findViewById<View>(R.id.menuButton)?.visibility = if (show) View.VISIBLE else View.GONE
            findViewById<View>(R.id.closeButton)?.visibility = if (show) View.VISIBLE else View.GONE
        }
        timerSettings.buttonsSettings?.textColor?.let { color ->
            val textColor = Color.parseColor(color)
            findViewById<TextView>(R.id.menuButton)?.setTextColor(textColor)
            findViewById<TextView>(R.id.closeButton)?.setTextColor(textColor)
        }
        // A null or false pointsAndLevelShow hides both containers. Unlike the button flag, it is
        // never skipped.
        findViewById<View>(R.id.flLevelContainer).visibility =
            if (timerSettings.pointsAndLevelShow == true) View.VISIBLE else View.GONE
        findViewById<View>(R.id.flPointsContainer).visibility =
            if (timerSettings.pointsAndLevelShow == true) View.VISIBLE else View.GONE
        // The menu and close buttons get the same parsed color.
        timerSettings.buttonsSettings?.backgroundColor?.let { color ->
            val backgroundColor = Color.parseColor(color)
            findViewById<TextView>(R.id.menuButton)
                ?.setBackgroundSelector(backgroundColor)

            findViewById<TextView>(R.id.closeButton)
                ?.setBackgroundSelector(backgroundColor)
        }
    }
}
