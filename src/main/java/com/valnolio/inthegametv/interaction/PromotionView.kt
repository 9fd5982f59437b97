/*
 * Shows a promotion image pinned to the bottom-left, bottom-right or bottom-center of its
 * container, then slides it in after a delay. configure stores the promotion's position and sets
 * the child imageView's FrameLayout gravity to match. When a smart TV image path exists, it also
 * sets imageMode and starts an asynchronous Picasso load. adjustAndAnimateIn depends on that flag:
 * it hides the view, waits 800 ms on a Timer thread, then on the UI thread shows it, plays
 * slide_left_in and sets isPromotionShown.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Promotion
import com.valnolio.inthegametv.network.PromotionPosition
import java.util.Timer
import java.util.TimerTask

class PromotionView :LinearLayout {

    internal var promotionPosition = PromotionPosition.LEFT
   /**
    * Both branches come from measured layout, so the value is 0 until a layout pass has run; in
    * image mode it is this view's height, otherwise the inner image's height.
    */
   val promotionViewHeight:Int
   get() {
       return if( imageMode) height else findViewById<ImageView>(R.id.imageView).height
   }

    /**
     * Set true only inside the delayed UI-thread callback, so it stays false until the slide-in
     * actually starts; nothing in this class resets it.
     */
    var isPromotionShown = false

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_promotion, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_promotion, this, true)
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(R.layout.view_promotion, this, true)
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.view_promotion, this, true)
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?){

    }


    var imageMode = false

    internal fun configure( promotion: Promotion , resourceBaseURL:String){

        imageMode = promotion.smart_tv_img.isNullOrEmpty() ==false
        // The when is used as an expression over the enum, so it must cover every
        // PromotionPosition. LEFT and RIGHT are absolute gravities and do not mirror in
        // right-to-left layouts.
        val gravity= when(promotion.promotionPosition ){
            PromotionPosition.LEFT ->  Gravity.LEFT
            PromotionPosition.RIGHT -> Gravity.RIGHT
            PromotionPosition.CENTER -> Gravity.CENTER
        }
        promotionPosition = promotion.promotionPosition
        val view = findViewById<ImageView>(R.id.imageView)
        // The cast assumes imageView's parent in view_promotion is a FrameLayout; any other parent
        // throws ClassCastException here.
        val params = view.layoutParams as FrameLayout.LayoutParams

        // OR-ing in BOTTOM keeps the horizontal choice and pins the image to the bottom edge, e.g.
        // RIGHT becomes RIGHT|BOTTOM; reassigning layoutParams requests a new layout so the change
        // applies.
        params.gravity = gravity or Gravity.BOTTOM
        view.layoutParams = params
        if( imageMode){
            val imgURL = resourceBaseURL.removeSuffix("/") + promotion.smart_tv_img!!
            Picasso.get().load(imgURL).into(findViewById<ImageView>(R.id.imageView))
        }
    }

    fun adjustAndAnimateIn(){

        if( imageMode == false) return

        visibility = INVISIBLE
        val view = this
        // The delayed work runs off the main thread, so visibility and animation changes are
        // posted with runOnUiThread; with a non-Activity context the view stays INVISIBLE and
        // isPromotionShown stays false.
        Timer("show", false).schedule(object : TimerTask(){
            override fun run() {
                (context as? Activity)?.runOnUiThread {
                    view.visibility = VISIBLE
                    val animation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in)
                    view.setAnimation(animation);
                    view.startAnimation(animation)
                    isPromotionShown = true
                }
            }
        }, 800)

    }

}
