/*
 * Works like the flip variant but inflates its own layout: configure loads the smart-TV image and
 * sets imageMode, and adjustAndAnimateIn then moves and reveals the view. Here the new layout
 * params are applied at once while the view is hidden. Only the switch back to visible waits 800
 * ms on a Timer before posting to the UI thread.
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

class PromotionView : LinearLayout {
    var imageMode = false
    
    constructor(context: Context?) : super(context) {
        LayoutInflater.from(this.context).inflate(R.layout.view_promotion, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(this.context).inflate(R.layout.view_promotion, this, true)
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(this.context).inflate(R.layout.view_promotion, this, true)
        initAttrs(attrs)
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        LayoutInflater.from(this.context).inflate(R.layout.view_promotion, this, true)
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }
    
    internal fun configure(promotion: Promotion) {
        imageMode = promotion.smart_tv_img?.isNotEmpty() == true
        if (imageMode) {
            val imageUrl = "https://api-dev.promo-service.example" + promotion.smart_tv_img!!
            Picasso.get().load(imageUrl).into(findViewById<ImageView>(R.id.imageView))
        }
    }

    fun adjustAndAnimateIn() {
        // If configure found no smart-TV image, the view keeps its current layout and visibility.
        if (!imageMode) return
        // This runs on the caller's thread, so call it from the UI thread after the view has a
        // parent, since layoutParams is null before that.
        val previousLayout = layoutParams
        // Copies only width and height, so any other settings from the old params are lost.
        val newLayout = LayoutParams(previousLayout.width, previousLayout.height)
        // Converts 88 dp to pixels; at density 3.0 this gives 264 px.
        newLayout.leftMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88f, this@PromotionView.resources.displayMetrics)
                .toInt()
        newLayout.bottomMargin = this@PromotionView.bottom
        this@PromotionView.layoutParams = newLayout
        // The view stays hidden until the delayed task below shows it.
        visibility = INVISIBLE
        Timer("show", false).schedule(800) {
            // post moves the visibility change from the Timer thread back to the UI thread.
            post { visibility = VISIBLE }
        }
    }
}
