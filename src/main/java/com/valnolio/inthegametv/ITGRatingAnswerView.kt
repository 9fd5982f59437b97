/*
 * Shows one rating choice as an image button, with an optional number text. configure marks the
 * choice green when it was answered correctly and reveals the number. setImage draws the button
 * image repeated as many times as the view's tag says. The layout is inflated only when the view
 * is built with custom set to false.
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
import android.widget.LinearLayout
import kotlin.math.max
import kotlin.math.min

internal open class ITGRatingAnswerView : LinearLayout {

    constructor(context: Context?) : super(context) {
    }

    constructor(context: Context?, custom: Boolean) : super(context) {
        if (!custom) {
            loadLayout()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs,
        defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    internal fun loadLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_rating_answer, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    internal fun configure(correct : Boolean, showNumber: Boolean, rating : Int, didAnswer: Boolean) {
        // Styling is applied only once the user has answered; before that the button keeps its
        // layout style.
        if (didAnswer) {
            markCompleted(correct)
        }

        // When showNumber is false, the text view keeps the visibility set by its layout.
        if (showNumber) {
            findViewById<android.widget.TextView>(R.id.textView)!!.text = rating.toString()
            findViewById<android.widget.TextView>(R.id.textView)!!.visibility = View.VISIBLE
        }

        configFocusable(true)
    }

    internal fun markCompleted(correct : Boolean) {
        setButtonStyleCompleted(correct)
    }

    open fun setButtonStyleCompleted(correct : Boolean) {
        if (correct) {
            findViewById<android.widget.ImageButton>(R.id.answerButton)!!.setBackgroundResource(R.drawable.button_answer_selector_green)
        }
    }

    private fun configFocusable(focuable : Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<android.widget.ImageButton>(R.id.answerButton)!!.setFocusable(focuable)
        }
    }


    internal fun setImage(image : Bitmap) {
        // A missing or non-Int tag counts as one copy.
        var tag = tag as? Int
        if (tag == null) {
            tag = 1
        }


        // The tag holds how many copies of the image to draw side by side (1 to 5)
        tag = max(tag, 1)
        tag = min(tag, 5)
        // A single copy uses the image directly without building a new bitmap.
        if (tag == 1) {
            findViewById<android.widget.ImageButton>(R.id.answerButton)!!.setImageBitmap(image)
            return
        }

        // Each copy gets 6% of the image height as padding on both sides. A 100x50 image with tag
        // 3 gives margin 3, copy width 106 and a 318x50 bitmap, with copies drawn at x 3, 109 and
        // 215.
        val margin = (image.getHeight() * 0.06 ).toInt()

        val copyWidth = image.getWidth() + margin*2
        val copyHeight = image.getHeight()

        val copyBitmap = Bitmap.createBitmap(copyWidth*tag, copyHeight, Bitmap.Config.ARGB_8888)
        val comboImage = Canvas(copyBitmap)

        val paint = Paint();
        for (i in 0..(tag - 1)) {
            comboImage.drawBitmap(image, (copyWidth*i + margin).toFloat(), 0f, paint)
        }


        findViewById<android.widget.ImageButton>(R.id.answerButton)!!.setImageBitmap(copyBitmap)
    }
}
