/*
 * Shows a promotion image that pops in with a grow animation. Every constructor inflates
 * view_promotion_flip. configure loads the promotion's smart TV image with Picasso and sets
 * imageMode. adjustAndAnimateIn needs configure to run first; it hides the view and reveals it 800
 * ms later on the UI thread.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout

import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Promotion

import java.util.Timer
import java.util.TimerTask

class PromotionFlipView : LinearLayout {
    /**
     * True only when the last configure found a non-empty smart_tv_img; while false,
     * adjustAndAnimateIn does nothing.
     */
    var imageMode = false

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

    internal fun configure(promotion: Promotion, resourceBaseURL: String) {
        imageMode = !promotion.smart_tv_img.isNullOrEmpty()
        if (imageMode) {
            // A trailing slash is removed from the base before the path is appended, so base
            // "res/" and path "/p.png" give "res/p.png".
            val imageURL =
                resourceBaseURL.removeSuffix("/") + promotion.smart_tv_img!!

            Picasso.get().load(imageURL).into(findViewById<ImageView>(R.id.imageView))
        }
    }

    fun adjustAndAnimateIn() {
        if (!imageMode) return
        // The view is hidden at once so it does not appear before the delayed animation starts.
        this.visibility = INVISIBLE
        val view: PromotionFlipView? = this
        // The Timer runs on its own thread, so the show step is posted back with runOnUiThread; if
        // the context is not an Activity, the view stays invisible.
        Timer("show", false).schedule(object : TimerTask() {
            override fun run() {
                (context as? Activity?)?.runOnUiThread {
                    view?.let {
                        it.visibility = View.VISIBLE
                        val animation =
                            AnimationUtils.loadAnimation(context, R.anim.grow_middle)
                        it.animation = animation
                        it.startAnimation(animation)
                    }
                }
            }
        }, 800)
    }
}
