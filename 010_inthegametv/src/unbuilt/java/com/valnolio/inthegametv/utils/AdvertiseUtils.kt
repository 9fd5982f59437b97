/*
 * Shows a sponsorship image inside an optional FrameLayout. With no advertising the container is
 * hidden. Otherwise the advertising's smart-TV image URL is resolved through the session
 * environment and loaded with Picasso into the ivSponsorship child, which is aligned left, center
 * or right.
 */
package com.valnolio.inthegametv.utils

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Advertising
import com.valnolio.inthegametv.network.PromotionPosition
import com.valnolio.inthegametv.network.SessionInfo

object AdvertiseUtils {

    internal fun FrameLayout?.applyAdvertising(sessionInfo: SessionInfo?, advertising: Advertising?) {
        if(this == null) return
        // Visibility is set before the null check below, so a null advertising still hides the
        // container.
        visibility = if (advertising == null) View.GONE else View.VISIBLE
        val ivSponsorship: ImageView? = findViewById(R.id.ivSponsorship)

        if(advertising == null) return

        // If sessionInfo or its environment is null, imgUrl is null.
        val imgUrl = sessionInfo?.environment?.prepareImageUrl(advertising.smartTVImg)

        Picasso.get().load(imgUrl).into(ivSponsorship)

        ivSponsorship?.apply {
            // The cast assumes the image's parent is a FrameLayout; reassigning the params applies
            // the new gravity.
            val params = this.layoutParams as FrameLayout.LayoutParams
            params.gravity = when (advertising.promotionPosition) {
                PromotionPosition.LEFT -> Gravity.LEFT
                PromotionPosition.CENTER -> Gravity.CENTER
                PromotionPosition.RIGHT -> Gravity.RIGHT
            }
            this.layoutParams = params
        }
    }
}
