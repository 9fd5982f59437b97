/*
 * Shows or hides a sponsorship frame based on an optional advertising record. When advertising is
 * present, the frame's ivSponsorship image is loaded through Picasso from a URL that the session
 * environment builds from the smart-TV image field. The image is then docked left, right or centre
 * by rewriting its FrameLayout gravity. The object-level function and the nullable-receiver
 * extension share this one path.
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

internal object AdvertiseUtils{

    // Callers also write AdvertiseUtils.x(receiver, ...): these forward to the extensions below (JVM names kept apart).
    @JvmName("applyAdvertisingOf") internal fun applyAdvertising(layout: FrameLayout?, sessionInfo: SessionInfo?, advertising: Advertising?) = layout.applyAdvertising(sessionInfo, advertising)

    internal fun FrameLayout?.applyAdvertising(sessionInfo: SessionInfo?, advertising: Advertising?) {
        this?.apply {
            // Visibility is set before the null check, so a null advertising also hides a frame
            // that an earlier call made visible.
            visibility = if(advertising != null){
                View.VISIBLE
            }
            else{
                View.GONE
            }
            val imageView = findViewById<ImageView>(R.id.ivSponsorship)
            advertising?.let {
                // When sessionInfo or its environment is null, imageUrl is null and that null is
                // what Picasso receives.
                val imageUrl = sessionInfo?.environment?.prepareImageUrl(it.smartTVImg)
                Picasso.get().load(imageUrl).into(imageView)
                imageView?.let { iView ->
                    val params = iView.layoutParams as FrameLayout.LayoutParams
                    // The when has no else branch, so these three cases are every
                    // PromotionPosition constant, and a new constant needs its own branch here.
                    params.gravity = when(it.promotionPosition){
                        PromotionPosition.CENTER -> Gravity.CENTER
                        PromotionPosition.LEFT -> Gravity.LEFT
                        PromotionPosition.RIGHT -> Gravity.RIGHT
                    }
                    iView.layoutParams = params
                }
            }
        }
    }
}
