/*
 * Custom LinearLayout that inflates the promotion flip layout into itself and, when given a
 * promotion with a smart-TV image, loads that image and later reveals itself in a shifted
 * position. configure must run before adjustAndAnimateIn, because it sets imageMode, which gates
 * the reveal. Without an image the view is left untouched. The reveal hides the view, waits 800 ms
 * on a background Timer, then posts back to the UI thread to replace its layout params and make it
 * visible.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.*
import com.valnolio.inthegametv.interaction.*
import com.valnolio.inthegametv.utils.*

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import com.squareup.picasso.Picasso
import java.util.Timer
import kotlin.concurrent.schedule

class PromotionFlipView : LinearLayout {
    /**
     * Set by configure; true only when the promotion has a non-null, non-empty smart-TV image
     * path.
     */
    var imageMode = false
    
    /**
     * Unlike the other constructors, this one does not call initAttrs, which is empty anyway.
     */
    constructor(context: Context?) : super(context) {
        LayoutInflater.from(this.context).inflate(R.layout.view_promotion_flip, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(this.context).inflate(R.layout.view_promotion_flip, this, true)
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(this.context).inflate(R.layout.view_promotion_flip, this, true)
        initAttrs(attrs)
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        LayoutInflater.from(this.context).inflate(R.layout.view_promotion_flip, this, true)
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }
    
    internal fun configure(promotion: Promotion) {
        // Null and empty paths both count as no image, so the !! below never meets null.
        imageMode = promotion.smart_tv_img?.isNotEmpty() == true
        if (imageMode) {
            val imageUrl = "https://api-dev.promo-service.example" + promotion.smart_tv_img!!
            Picasso.get().load(imageUrl).into(findViewById<ImageView>(R.id.imageView))
        }
    }

    fun adjustAndAnimateIn() {
        if (!imageMode) return
        visibility = INVISIBLE
        // The Timer task runs off the main thread, and the whole layout change waits the 800 ms;
        // each call starts a new Timer thread.
        Timer("show", false).schedule(800) {
            // View properties must be changed on the UI thread, so the work is posted back there.
            this@PromotionFlipView.post {
                // layoutParams is null until the view has a parent, so the view must be attached
                // by the time this runs.
                val previousLayout = this@PromotionFlipView.layoutParams
                // Only width and height are copied, so weight, gravity and other margins from the
                // old params are dropped.
                val newLayout = LayoutParams(previousLayout.width, previousLayout.height)
                // Converts 88 dp to pixels; for example, this is 176 px on a density-2.0 screen.
                newLayout.leftMargin =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88f, this@PromotionFlipView.resources.displayMetrics)
                        .toInt()
                newLayout.bottomMargin = this@PromotionFlipView.bottom
                this@PromotionFlipView.layoutParams = newLayout
                visibility = VISIBLE
            }
        }
    }
}
