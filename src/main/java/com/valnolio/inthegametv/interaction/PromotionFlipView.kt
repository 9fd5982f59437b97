/*
 * Shows a promotion image from the view_promotion_flip layout and reveals it with a delayed grow
 * animation. configure must run first: it sets imageMode when the promotion has a non-empty smart
 * TV image path, and in that case starts an asynchronous Picasso load into the child imageView.
 * adjustAndAnimateIn does nothing unless imageMode is true. Otherwise it hides the view, waits 800
 * ms on a Timer thread, then switches to the UI thread to make the view visible and play
 * grow_middle.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Promotion
import java.util.Timer
import java.util.TimerTask

class PromotionFlipView:LinearLayout {

    /**
     * True only when the last configure call found a non-empty image path; adjustAndAnimateIn does
     * nothing while it is false.
     */
    var imageMode = false

    /**
     * Each constructor inflates with attachToRoot true, so the layout's children sit under this
     * LinearLayout and findViewById can reach imageView.
     */
    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_promotion_flip, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_promotion_flip, this, true)
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(R.layout.view_promotion_flip, this, true)
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.view_promotion_flip, this, true)
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?){

    }

    internal fun configure( promotion: Promotion, resourceBaseURL:String){

        imageMode = promotion.smart_tv_img.isNullOrEmpty() ==false

        if( imageMode){
            // Exactly one trailing slash is dropped from the base and the path is appended
            // unchanged, e.g. base "x/" plus "/a.png" gives "x/a.png".
            val imgURL = resourceBaseURL.removeSuffix("/") + promotion.smart_tv_img!!
            Picasso.get().load(imgURL).into(findViewById<ImageView>(R.id.imageView))
        }
    }

    fun adjustAndAnimateIn(){
        if( imageMode == false) return
        visibility = INVISIBLE
        val view = this
        // The Timer runs on its own non-daemon thread, so view changes are posted through
        // runOnUiThread; if the context is not an Activity, the view stays INVISIBLE.
        Timer("show", false).schedule(object : TimerTask(){
            override fun run() {
                (context as? Activity)?.runOnUiThread {
                    view.visibility = VISIBLE
                    val animation = AnimationUtils.loadAnimation(context, R.anim.grow_middle)
                    view.setAnimation(animation);
                    view.startAnimation(animation)
                }
            }
        }, 800)

    }
}
