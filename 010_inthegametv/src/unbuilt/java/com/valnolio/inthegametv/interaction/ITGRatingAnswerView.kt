/*
 * Shows one answer button of a rating question, with an optional number label, as a LinearLayout
 * that inflates one of two layouts by design type. The custom=false constructor stores the design
 * type and inflates the layout. configure then applies, in this order, the layout-direction
 * gradient, the completed style, the number, focus behaviour and the remote design, so design
 * colours override the default gradient. setImage fills the same answer button with a bitmap
 * repeated by the view's tag. configure and setImage both look up R.id.answerButton and
 * R.id.textView, so a layout holding them must be inflated first.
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
import android.widget.TextView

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

open class ITGRatingAnswerView : LifecycleAwareLinearLayout {
    /**
     * Only the two-flag constructor changes this; every other constructor keeps DEFAULT, which
     * later decides layout, gradient, colours and focus handling.
     */
    private var designType: DesignType = DesignType.DEFAULT
    constructor(context: Context?) : super(context)
    /**
     * With custom true, neither the design type nor a layout is set here, so the caller must
     * supply the child views.
     */
    constructor(context: Context?, custom: Boolean, designType: DesignType):super(context) {
        if (!custom){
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
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    /**
     * KIDOODLE inflates its own layout and every other design type uses the common one; the
     * children attach directly to this view.
     */
    internal fun loadLayout(designType: DesignType){
        LayoutInflater.from(context).inflate(
            if (designType == DesignType.KIDOODLE) R.layout.view_rating_answer_kidoodle else R.layout.view_rating_answer,
            this, true
        )
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    /**
     * showSelected matters only when didAnswer is true, and the number label is changed only when
     * showNumber is set; otherwise its visibility stays as the layout defines it.
     */
    internal fun configure(showSelected: Boolean, showNumber: Boolean, number: Int, didAnswer: Boolean, resourceBaseURL: String, designInfo: DesignInfo?, font: Font?) {
        setLayoutDirection()
        if (didAnswer) markCompleted(showSelected)
        if (showNumber){
            findViewById<TextView>(R.id.textView).text = number.toString()
            findViewById<TextView>(R.id.textView).visibility = View.VISIBLE
        }
        val settings: AnswerSettings? = designInfo?.mainSlip?.answerSettings
        // Always passed true here, so the answer button is made focusable on API 26 and later.
        configFocusable(true, settings)
        applyDesign(designInfo, resourceBaseURL, font)
    }

    internal fun markCompleted(selected: Boolean) {
            setButtonStyleCompleted(selected)
    }

    /**
     * Does nothing in this class; subclasses override it to style an answered button.
     */
    open fun setButtonStyleCompleted(selected: Boolean){
    }

    /************************************Styles  */
    private fun configFocusable(focusable: Boolean, answerSettings: AnswerSettings?) {
        // View.setFocusable(int) exists only from API 26, so older devices keep the focusability
        // from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<ImageButton>(R.id.answerButton).focusable = if (focusable) View.FOCUSABLE else View.NOT_FOCUSABLE
        }
        // For KIDOODLE, opacity tracks focus: a focusable row starts at full opacity only if it
        // already holds focus, otherwise at 0.55, while a non-focusable row stays at 1.
        if (designType == DesignType.KIDOODLE) disableShadow(if (focusable) hasFocus() else true)
        // On each focus change the listener swaps between the normal and hover colours from
        // answerSettings and resets the opacity.
        if (focusable && answerSettings != null && designType == DesignType.KIDOODLE){
            findViewById<ImageButton>(R.id.answerButton).setOnFocusChangeListener { _, hasFocus ->
                ViewUtils.setBackgroundTintHexColor(findViewById<ImageButton>(R.id.answerButton), if (hasFocus) answerSettings.buttonColorHover else answerSettings.buttonColor)
                TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.textView), if (hasFocus) answerSettings.textColorHover else answerSettings.textColor)
                disableShadow(hasFocus)
            }
        }else{
            // Clearing the listener keeps one left by an earlier configure from repainting a
            // button whose design no longer asks for it.
            findViewById<ImageButton>(R.id.answerButton).onFocusChangeListener = null
        }
    }
    // Draws the image side by side as many times as the tag says (1 to 5)
    internal fun setImage(bitmap: Bitmap, custom: Boolean) {
        // A tag that is not an Int counts as 1, and the value is clamped, so tag 0 gives one copy
        // and tag 9 gives five.
        val count = Math.min( Math.max(tag as? Int ?: 1, 1), 5)
        if (count == 1){
            findViewById<ImageButton>(R.id.answerButton).setImageBitmap(bitmap)
        }else{
            val newWidth: Int
            val height: Int
            val margin: Int
            // In the custom case the bitmap's pixel size is used as is; otherwise its width and
            // height are treated as dp and converted with dpToPixel.
            if (custom){
                height = bitmap.height
                // Each copy gets a margin of 6% of the height on both sides, truncated, so a
                // 100x50 bitmap gives margin 3 and a cell 106 wide.
                margin = (bitmap.height.toFloat() * 0.06).toInt()
                newWidth = bitmap.width + margin * 2
            }else{
                height = bitmap.height.dpToPixel(context)
                val width = bitmap.width.dpToPixel(context)
                margin = (height.toFloat() * 0.06).toInt()
                newWidth = width + margin * 2
            }
            // With tag 3, that 100x50 bitmap becomes a 318x50 image with copies drawn at x = 3,
            // 109 and 215.
            val result = Bitmap.createBitmap(newWidth * count, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint()
            for (i in 0 until count) {
                canvas.drawBitmap(bitmap, (newWidth * i + margin).toFloat(), 0f, paint)
            }
            findViewById<ImageButton>(R.id.answerButton).setImageBitmap(result)
        }
    }

    /**
     * For DEFAULT the button gets a buttonYellow gradient oriented by Translation.isRTL();
     * applyDesign may later replace it with the design's background colour.
     */
    open fun setLayoutDirection(){
        if (designType == DesignType.DEFAULT) findViewById<ImageButton>(R.id.answerButton)
            .setGradient(
                ContextCompat.getColor(context, R.color.buttonYellow),
                true, Translation.isRTL(), context
            )
    }

    private fun applyDesign(info: DesignInfo?, resourceBaseURL: String, font: Font?) {
        // Without design info, the layout's own colours and fonts stay.
        if (info == null) return

        if (designType == DesignType.DEFAULT) {
            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.textView), info.defaultButton?.textColor)
            // Color.parseColor throws on a string it cannot parse, so this colour must be a valid
            // colour string; a null colour leaves the yellow gradient in place.
            info.defaultButton?.backgroundColor?.let(Color::parseColor)?.let {
                findViewById<ImageButton>(R.id.answerButton)
                    .setGradient(it, true, Translation.isRTL(), context)
            }
            RemoteFontManager.applyFont(findViewById<TextView>(R.id.textView), this, info.character?.fontFamily, font, resourceBaseURL, false)
        } else if (designType == DesignType.KIDOODLE) {
            // KIDOODLE sets only the normal colours here, and the hover colours come from the
            // focus listener in configFocusable; other design types get no design styling.
            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.textView), info.mainSlip?.answerSettings?.textColor)
            ViewUtils.setBackgroundTintHexColor(findViewById<ImageButton>(R.id.answerButton), info.mainSlip?.answerSettings?.buttonColor)
        }
    }

    private fun disableShadow(disableShadow: Boolean) {
        // 1 is full opacity; 0.55 dims an unfocused KIDOODLE button.
        alpha = if (disableShadow) 1f else 0.55f
    }
}
