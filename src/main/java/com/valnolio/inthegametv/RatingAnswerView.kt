/*
 * Custom answer button row whose layout is inflated in every constructor. configure applies the
 * green selected background, an optional number label and focusability, and setImage tiles a
 * bitmap horizontally as many times as the view's Int tag gives, so the tag must be set before
 * setImage.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

class RatingAnswerView : LinearLayout {
    constructor(context: Context?) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_rating_answer, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_rating_answer, this, true)
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_rating_answer, this, true)
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_rating_answer, this, true)
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?){

    }

    fun configure(showSelected: Boolean, showNumber: Boolean, number: Int){
        if(showSelected) markSelected()
        // The label is only ever made visible here, so showNumber false keeps whatever visibility
        // the layout gives it.
        if(showNumber) {
            findViewById<TextView>(R.id.textView).text = number.toString()
            findViewById<TextView>(R.id.textView).visibility = View.VISIBLE
        }
        configFocusable(true)
    }

    fun markSelected(){
        findViewById<ImageButton>(R.id.answerButton).setBackgroundResource(R.drawable.button_answer_selector_green)
    }

    private fun configFocusable(focusable: Boolean){
        // The Int form of setFocusable exists only from API 26, so older devices keep the layout's
        // focus setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<ImageButton>(R.id.answerButton).focusable = if (focusable) View.FOCUSABLE else View.NOT_FOCUSABLE
        }
    }

    // Repeats the bitmap side by side as many times as the Int tag says (1 to 5)
    fun setImage (bitmap: Bitmap) {

        // A missing or non-Int tag gives 1, a tag of 0 becomes 1 and a tag of 9 becomes 5.
        val times = max((getTag() as? Int) ?: 1, 1).coerceAtMost(5)

        if (times == 1){
            findViewById<ImageButton>(R.id.answerButton).setImageBitmap(bitmap)
            return
        }

        var margin = bitmap.height*0.01
        // Truncates the 1% margin to whole pixels, e.g. height 250 gives 2.5 then 2.0.
        margin = margin.toInt() * 1.0

        // Each slot is the bitmap plus a margin on both sides, e.g. width 100 and margin 2 give
        // 104-px slots.
        val width = bitmap.width + 2*margin.toInt()
        val height = bitmap.height

        val newImage = Bitmap.createBitmap(width * times, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newImage)
        val paint = Paint()

        for (i in 0..<times){
            // Copy i starts at margin + i*width, e.g. 2, 106, 210, leaving equal gaps between
            // copies.
            canvas.drawBitmap(bitmap, margin.toFloat() + width*i, 0f, paint)
        }

        findViewById<ImageButton>(R.id.answerButton).setImageBitmap(newImage)
    }
}
