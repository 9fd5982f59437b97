/*
 * Shows a promotion image anchored to the bottom of its frame and slides it in after a delay.
 * configure() must run first: it sets imageMode from the promotion's image path, aligns the
 * inflated image view left, center or right, and starts the Picasso load. adjustAndAnimateIn()
 * then reads imageMode, hides the view, and after 800 ms shows it again on the UI thread with a
 * slide animation, setting isPromotionShown.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Promotion
import com.valnolio.inthegametv.network.PromotionPosition
import java.util.Timer
import kotlin.concurrent.schedule

class PromotionView : LinearLayout {
    var imageMode: Boolean = false
    internal var promotionPosition: PromotionPosition = PromotionPosition.LEFT
    /**
     * In image mode this is the whole layout's height; otherwise it is only the inner image view's
     * height, which reads 0 until a layout pass has run.
     */
    val promotionViewHeight: Int
        get() = if (imageMode)
            height
        else
            findViewById<ImageView>(R.id.imageView).height

    var isPromotionShown: Boolean = false

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_promotion, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_promotion, this, true)
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_promotion, this, true)
        initAttrs(attrs)
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_promotion, this, true)
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {}

    /**
     * The image view's parent in view_promotion must be a FrameLayout, because its layout params
     * are cast to that type. Only a trailing slash is removed from the base, so a base of "res/"
     * and a path of "/p.png" give "res/p.png".
     */
    internal fun configure(promotion: Promotion, resourceBaseURL: String) {
        // True only for a non-null, non-empty image path; a null path falls back to false, so no
        // image is loaded.
        imageMode = promotion.smart_tv_img?.isNotEmpty() ?: false
        val gravity = when (promotion.promotionPosition) {
            PromotionPosition.LEFT -> Gravity.LEFT
            PromotionPosition.CENTER -> Gravity.CENTER
            PromotionPosition.RIGHT -> Gravity.RIGHT
        }
        promotionPosition = promotion.promotionPosition

        val imageView: ImageView = findViewById<ImageView>(R.id.imageView)
         (imageView.layoutParams as FrameLayout.LayoutParams).let { params ->
          params.gravity = Gravity.BOTTOM or gravity
             imageView.layoutParams = params
         }
        if(imageMode) {
            Picasso.get().load(resourceBaseURL.removeSuffix("/") + promotion.smart_tv_img!!)
                .into(findViewById<ImageView>(R.id.imageView))
        }

    }


    fun adjustAndAnimateIn() {
        if(!imageMode) return

        //adjust promotion view
        visibility = View.INVISIBLE
        val view = this
        // The timer runs on its own thread, so view changes are posted to the UI thread; if the
        // context is not an Activity, the runnable is skipped and the view stays INVISIBLE.
        Timer("show", false).schedule(800) {
            (context as? Activity)?.runOnUiThread {
                view.visibility = View.VISIBLE
                val slideIn: Animation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in)
                view.animation = slideIn
                view.startAnimation(slideIn)
            isPromotionShown = true
        }
        }
    }
}
