/*
 * Draws one answer button of a rating in either the DEFAULT or the KIDOODLE design, with an
 * optional number label and an image repeated up to five times. Once a layout is inflated,
 * configure sets the default gradient, the completed state, the number, focus handling, and then
 * the design colors and font. setImage fills the button with the repeated image. Subclasses style
 * the completed state through setButtonStyleCompleted, which does nothing here.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton

import androidx.core.content.ContextCompat

import com.valnolio.inthegametv.DesignType
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.AnswerSettings
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.TextViewUtils
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.ViewUtils
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.setGradient

import kotlinx.android.synthetic.main.view_rating_answer.view.*

import kotlin.math.max
import kotlin.math.min

open class ITGRatingAnswerView : LifecycleAwareLinearLayout {

    /**
     * Stays DEFAULT unless the custom-false constructor sets it; it chooses the layout, the
     * styling branch and whether losing focus dims the view.
     */
    private var designType = DesignType.DEFAULT

    constructor(context: Context?) : super(context)

    /**
     * Only with custom false are the design type stored and a layout inflated; otherwise the
     * caller must inflate one before configure, which reaches answerButton and textView.
     */
    constructor(context: Context?, custom: Boolean, designType: DesignType) : super(context) {
        if (!custom) {
            this.designType = designType
            loadLayout(designType)
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttrs(attrs)
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    internal fun loadLayout(designType: DesignType) {
        LayoutInflater.from(context).inflate(
                if (designType == DesignType.KIDOODLE) R.layout.view_rating_answer_kidoodle else R.layout.view_rating_answer, this, true)
    }

    internal fun configure(showSelected: Boolean, showNumber: Boolean, number: Int,
                           didAnswer: Boolean, resourceBaseURL: String, designInfo: DesignInfo?, font: Font?) {
        // Runs before applyDesign, so the yellow gradient set here is the fallback that a design
        // backgroundColor then replaces.
        setLayoutDirection()

        if (didAnswer) {
            markCompleted(showSelected)
        }

        // This method only ever makes the number visible, so when showNumber is false the label
        // keeps the visibility given by the layout.
        if (showNumber) {
            textView.text = number.toString()
            textView.visibility = View.VISIBLE
        }

        configFocusable(true, designInfo?.mainSlip?.answerSettings)

        applyDesign(designInfo, resourceBaseURL, font)
    }

    internal fun markCompleted(selected: Boolean) {
        setButtonStyleCompleted(selected)
    }

    /**
     * Set the background and the text color
     * for the completed state.
     */
    open fun setButtonStyleCompleted(selected: Boolean) {
        // To be overridden by the subclass
    }

    /**
     *
     * @param focusable - true to add focus listener for answer settings
     * @param answerSettings - If this answerSettings is null there will not be focus listener added
     */
    private fun configFocusable(focusable: Boolean, answerSettings: AnswerSettings?) {
        // Focusable type has been added in API 26 (Android O)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            answerButton.focusable = when (focusable) {
                false -> ImageButton.NOT_FOCUSABLE
                true -> ImageButton.FOCUSABLE
            }
        }

        // Disable the custom shadow if needed
        if (designType == DesignType.KIDOODLE) {
            // For KIDOODLE the whole view is dimmed to 55% opacity while neither it nor a child
            // has focus; when not focusable it stays fully opaque.
            disableShadow(if (focusable) hasFocus() else true)
        }

        if (focusable && answerSettings != null && designType == DesignType.KIDOODLE) { // Configure focusable button
            answerButton.setOnFocusChangeListener { _, hasFocus ->
                ViewUtils.setBackgroundTintHexColor(answerButton,
                        if (hasFocus) answerSettings.buttonColorHover else answerSettings.buttonColor)
                TextViewUtils.setTextHexColor(textView,
                        if (hasFocus) answerSettings.textColorHover else answerSettings.textColor)
                disableShadow(hasFocus)
            }
        } else {
            // Clearing the listener keeps a hover listener from an earlier configuration from
            // recoloring the button.
            answerButton.onFocusChangeListener = null
        }
    }

    internal fun setImage(bitmap: Bitmap, custom: Boolean) {
        // the tag holds the number of images, kept between 1 and 5
        val quantity = min(max(tag as? Int ?: 1, 1), 5)

        // With quantity 1 the bitmap is used as is; a tag that is not an Int counts as 1, a tag of
        // 0 becomes 1 and 7 becomes 5.
        if (quantity == 1) {
            answerButton.setImageBitmap(bitmap)
            return
        }

        var spaceBetweenImages = 0
        var bitmapWidth = 0
        val bitmapHeight: Int

        // Each image sits in a cell as wide as the image plus a gap of 6% of the height on both
        // sides. Example, custom, 100x50 bitmap, tag 3: gap 3, cell 106, result 318x50, images
        // drawn at x 3, 109 and 215.
        if (custom) {
            bitmapHeight = bitmap.height
            spaceBetweenImages = (bitmap.height * 0.06).toInt()
            bitmapWidth = bitmap.width + spaceBetweenImages * 2
        } else {
            // Here the cell sizes are converted from dp with dpToPixel, while drawBitmap below
            // still draws the bitmap at its own pixel size.
            bitmapHeight = bitmap.height.dpToPixel(context)
            bitmapWidth = bitmap.width.dpToPixel(context)
            spaceBetweenImages = (bitmapHeight * 0.06).toInt()
            bitmapWidth += spaceBetweenImages * 2
        }

        val combinedBitmap = Bitmap.createBitmap(
                bitmapWidth * quantity, bitmapHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(combinedBitmap)
        val paint = Paint()

        for (i in 0 until quantity) {
            canvas.drawBitmap(bitmap, (bitmapWidth * i + spaceBetweenImages).toFloat(), 0f, paint)
        }

        answerButton.setImageBitmap(combinedBitmap)
    }

    /**
     * Sets the gradient background of the button
     * for the default design
     */
    open fun setLayoutDirection() {
        if (designType == DesignType.DEFAULT) {
            val yellow = ContextCompat.getColor(context, R.color.buttonYellow)
            answerButton.setGradient(yellow, true, Translation.isRTL, context)
        }
    }

    private fun applyDesign(designInfo: DesignInfo?, resourceBaseURL: String, font: Font?) {
        // Without design info the layout's colors and the yellow gradient remain; design types
        // other than DEFAULT and KIDOODLE get no styling.
        designInfo ?: return

        if (designType == DesignType.DEFAULT) {
            // Set the text color
            TextViewUtils.setTextHexColor(textView, designInfo.defaultButton?.textColor)

            // Color.parseColor throws IllegalArgumentException for an unreadable color string; a
            // missing one leaves the current gradient in place.
            val color = designInfo.defaultButton?.backgroundColor?.let { Color.parseColor(it) }
            color?.let {
                answerButton.setGradient(it, true, Translation.isRTL, context)
            }

            with(RemoteFontManager) {
                textView.applyFont(this@ITGRatingAnswerView, designInfo.character?.fontFamily, font, resourceBaseURL)
            }
        } else if (designType == DesignType.KIDOODLE) {
            TextViewUtils.setTextHexColor(textView, designInfo.mainSlip?.answerSettings?.textColor)
            ViewUtils.setBackgroundTintHexColor(answerButton,
                    designInfo.mainSlip?.answerSettings?.buttonColor)
        }
    }

    /**
     * Reduce opacity of the answer view
     * to create a shadow effect on the
     * background design
     */
    private fun disableShadow(disable: Boolean) {
        // Passing true gives full opacity; false dims the view to 55%.
        alpha = when (disable) {
            true -> 1.0f
            false -> .55f
        }
    }
}
