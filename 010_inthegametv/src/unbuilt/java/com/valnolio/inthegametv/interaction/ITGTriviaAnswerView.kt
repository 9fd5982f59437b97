/*
 * Shows one trivia answer option, using one of two inflated layouts chosen by DesignType, and
 * switches it to an answered state. configure is the entry point. It stores the design info and
 * resource base URL, adjusts margins for the image size, sets the text, focus and design colours,
 * then calls markDone if the user has already answered, and loads the icon last. The designInfo,
 * resourceBaseURL and answer fields are set in configure and read later by markDone, setMark, the
 * style methods and onFocusChange. Before configure runs, those fields are null or empty. Almost
 * every step branches on designType, because each layout holds different child views.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.DesignType
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.AnswerDetail
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.TriviaAnswer
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.setGradient
import com.valnolio.inthegametv.utils.ImageUtils
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.TextViewUtils
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.ViewUtils

open class ITGTriviaAnswerView : LifecycleAwareLinearLayout, View.OnFocusChangeListener {

    /**
     * Stays null until configure runs. Because every lookup goes through safe calls, a null value
     * makes the design-driven steps fall back to resources or do nothing.
     */
    private var designInfo: DesignInfo? = null
    /**
     * Used as a prefix for relative image paths after a trailing slash is removed. For example,
     * "base/" with "/a.png" gives "base/a.png".
     */
    private var resourceBaseURL: String = ""
    /**
     * Only the constructor with custom set to false changes this from DEFAULT. The value picks the
     * layout and every branch below.
     */
    private var designType = DesignType.DEFAULT

    /**
     * Compared by plain string equality with the user's answer and the correct answer in markDone.
     */
    private var answer: String = ""

    /**
     * With custom set to true, nothing is inflated and designType stays DEFAULT. configure looks
     * up answerButton, ivIcon and other children by id, so a layout holding them must already be
     * attached before it is called.
     */
    constructor(context: Context?, custom: Boolean, designType: DesignType) : super(context) {
        if (!custom) {
            this.designType = designType;
            loadLayout(designType);
        }
    }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initAttrs(attrs)
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }


    /**
     * Inflating with attachToRoot true adds the layout's views to this view, so the findViewById
     * calls elsewhere in the class search them.
     */
    internal fun loadLayout(designType: DesignType) {
        LayoutInflater.from(context).inflate(
            if (designType == DesignType.KIDOODLE) R.layout.view_trivia_answer_kidoodle else R.layout.view_trivia_answer,
            this,
            true
        )
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    internal fun configure(
        answer: AnswerDetail,
        userAnswerInfo: TriviaAnswer?,
        itgEnvironment: ITGEnvironment,
        designInfo: DesignInfo?,
        font: Font?,
        imageSize: ImageSize = ImageSize.SMALL,
    ) {
        // Only KIDOODLE listens to its own focus, because in that layout the whole view is
        // focusable. Other types make the inner answerButton focusable instead.
        if (designType == DesignType.KIDOODLE) {
            onFocusChangeListener = this
        }

        this.designInfo = designInfo
        resourceBaseURL = itgEnvironment.resourceBaseURL

        setLayoutDirection()
        setupImageSizeMode(imageSize)

        this.answer = answer.answer
        if (findViewById<TextView>(R.id.tvTitle) != null) {
            // The comparison with true treats a null showImageOnly as false, so the answer text is
            // shown.
            findViewById<TextView>(R.id.tvTitle).text = if (answer.showImageOnly == true) "" else answer.answer
        }

        // Focus is enabled first so that markDone, which runs later, can turn it off again for an
        // option that has already been answered.
        configFocusable(true)

        // Design colours are applied before markDone so the answered-state tints and text colours
        // overwrite them, not the reverse.
        applyDesign(designInfo, resourceBaseURL, font)

        if (userAnswerInfo != null) {
            markDone(userAnswerInfo, itgEnvironment)
        }

        // A null or empty image path hides ivIcon instead of loading anything.
        setImage(answer.image, resourceBaseURL)

    }

    /**
     * set the correct or incorrect mark(or background) for current answer.
     */
    internal fun markDone(userAnswerInfo: TriviaAnswer, itgEnvironment: ITGEnvironment) {
        // Turning focus off also sets alpha to 1 in KIDOODLE, so every answered option is drawn
        // fully opaque.
        configFocusable(false)
        if (designType == DesignType.KIDOODLE) {
            // In KIDOODLE only the option the user picked changes appearance. When the pick was
            // wrong, the correct option gets no highlight.
            if (userAnswerInfo.isCorrect && answer == userAnswerInfo.answer) {
                var drawableName = designInfo?.mainSlip?.answerSettings?.quizAnswerImageCorrect
                // A background image from the design takes priority over a tint colour. The colour
                // is applied only if it is non-blank, and Color.parseColor throws
                // IllegalArgumentException on a string it cannot parse.
                if (drawableName.isNullOrBlank()) {
                    var correctColor =
                        designInfo?.mainSlip?.answerSettings?.quizAnswerColorCorrect
                    if (!correctColor.isNullOrBlank()) {
                        findViewById<TextView>(R.id.tvTitle).backgroundTintList =
                            ColorStateList.valueOf(Color.parseColor(correctColor))
                    }
                } else {
                    ImageUtils.setBackgroundImage(
                        findViewById<TextView>(R.id.tvTitle),
                        drawableName,
                        itgEnvironment
                    )
                }

                // The plus sign is added only once and only to a visible badge. For example, "10"
                // becomes "+10", and a repeat call leaves it unchanged because of the contains
                // check.
                var pointsBadgeLabel = findViewById<TextView>(R.id.pointsBadgeLabel)?.text?.toString() ?: ""

                var badge = findViewById<TextView>(R.id.pointsBadgeLabel)
                if(badge!= null && badge.visibility == View.VISIBLE) {
                    if (!pointsBadgeLabel.contains("+")) {
                        var donePointsBadgeLabel = "+" + pointsBadgeLabel;
                        findViewById<TextView>(R.id.pointsBadgeLabel).text = donePointsBadgeLabel
                    }
                }

            } else if (!userAnswerInfo.isCorrect && answer == userAnswerInfo.answer) {
                var drawableName = designInfo?.mainSlip?.answerSettings?.quizAnswerImageWrong
                if (drawableName.isNullOrBlank()) {
                    var wrongColor = designInfo?.mainSlip?.answerSettings?.quizAnswerColorWrong
                    if (!wrongColor.isNullOrBlank()) {
                        findViewById<TextView>(R.id.tvTitle).backgroundTintList =
                            ColorStateList.valueOf(Color.parseColor(wrongColor))
                    }
                } else {
                    ImageUtils.setBackgroundImage(
                        findViewById<TextView>(R.id.tvTitle),
                        drawableName,
                        itgEnvironment
                    )
                }
            }

        } else {
            // Outside KIDOODLE every option gets a mark: a check for the correct answer and an x
            // for all the others. The incorrect text style is applied only to the option the user
            // chose, so the correct answer stays highlighted even after a wrong pick.
            findViewById<LinearLayout>(R.id.ll_button_layout).gravity = Gravity.START or Gravity.CENTER_VERTICAL
            if (userAnswerInfo.correctAnswer.answer == answer) {
                setMark(true)
                setButtonStyleCorrect()
            } else {
                setMark(false)
                if (userAnswerInfo.answer == answer) {
                    setButtonStyleIncorrect()
                }
            }

            if (designType == DesignType.DEFAULT) {
                // In DEFAULT on a portrait, non-TV screen, answered buttons shrink to 20dp high.
                if (context.isPortrait() && !context.isTV()) {
                    val answerButton: Button = findViewById<Button>(R.id.answerButton)
                    val params: ViewGroup.LayoutParams = answerButton.layoutParams
                    params.height = 20.dpToPixel(context)
                    answerButton.setLayoutParams(params)
                }
            }
        }
    }

    private fun setMark(correct: Boolean) {
        // A design-supplied logo path is preferred. When it is null or blank, the bundled
        // checkmark or xmark drawable is used instead.
        val customImagePath = if (correct) designInfo?.rightAnswerLogo
        else designInfo?.wrongAnswerLogo
        if (!customImagePath.isNullOrBlank()) {
            // there is custom image
            if (findViewById<ImageView>(R.id.ivCheckmark) != null) {
                findViewById<ImageView>(R.id.ivCheckmark).visibility = VISIBLE
                // The old drawable is cleared before the asynchronous Picasso load, so a previous
                // mark is not left on screen while the new one loads.
                findViewById<ImageView>(R.id.ivCheckmark).setImageDrawable(null)
                val url = resourceBaseURL.removeSuffix("/") + customImagePath
                Picasso.get()
                    .load(url)
                    .into(findViewById<ImageView>(R.id.ivCheckmark))
            }
        } else {
            val imageId = if (correct) R.drawable.checkmark else R.drawable.xmark
            val image: Drawable? = ContextCompat.getDrawable(context, imageId)
            if (findViewById<ImageView>(R.id.ivCheckmark) != null) {
                findViewById<ImageView>(R.id.ivCheckmark).visibility = VISIBLE
                findViewById<ImageView>(R.id.ivCheckmark).setImageDrawable(image)
            }
        }
    }


    /**
     * Unlike setMark, a missing ivIcon here is simply skipped. When the path is empty, the safe
     * call hides the view if it exists.
     */
    fun setImage(urlString: String?, resourceBaseURL: String) {
        if (!urlString.isNullOrEmpty()) {
            if (findViewById<ImageView>(R.id.ivIcon) != null) {
                val url = resourceBaseURL.removeSuffix("/") + urlString
                Picasso.get()
                        .load(url)
                        .into(findViewById<ImageView>(R.id.ivIcon))
            }
        } else {
            findViewById<ImageView>(R.id.ivIcon)?.visibility = View.GONE
        }
    }


    /**
     * Transform current style to right answer style
     */
    open fun setButtonStyleCorrect() {
        // Falls back to the R.color.correct resource when the design colour is null or blank. The
        // !! holds because isNullOrBlank returning false implies the value is non-null.
        val color = if (designInfo?.rightAnswerTextColor.isNullOrBlank()) {
            ContextCompat.getColor(context, R.color.correct)
        } else {
            Color.parseColor(designInfo!!.rightAnswerTextColor)
        }
        findViewById<TextView>(R.id.tvTitle).setTextColor(color)

        // On non-TV DEFAULT layouts the button background is removed, so the text colour alone
        // shows the result.
        if (designType == DesignType.DEFAULT && !context.isTV()) {
            val background = null
            findViewById<Button>(R.id.answerButton).background = background
        }
    }

    /**
     * Transform current style to wrong answer style
     */
    open fun setButtonStyleIncorrect() {
        // Mirrors setButtonStyleCorrect, using wrongAnswerTextColor with R.color.wrong as the
        // fallback.
        val color = if (designInfo?.wrongAnswerTextColor.isNullOrBlank()) {
            ContextCompat.getColor(context, R.color.wrong)
        } else {
            Color.parseColor(designInfo!!.wrongAnswerTextColor)
        }
        findViewById<TextView>(R.id.tvTitle).setTextColor(color)

        if (designType == DesignType.DEFAULT && !context.isTV()) {
            val background = null
            findViewById<Button>(R.id.answerButton).background = background
        }
    }


    /**
     * Set button focusable
     * @param focusable
     */
    private fun configFocusable(focusable: Boolean) {
        // In KIDOODLE, making the view focusable sets alpha from its current focus: 1 if focused,
        // 0.55 if not. Making it unfocusable always sets alpha to 1.
        if (designType == DesignType.KIDOODLE) {
            setFocusable(focusable)
            disableShadow(if (focusable) hasFocus() else true)
        } else {
            findViewById<Button>(R.id.answerButton).setFocusable(focusable)
        }
    }

    /**
     * In DEFAULT this sets a gradient from the buttonYellow colour resource, oriented by
     * Translation.isRTL(). applyDesign may replace it afterwards with the design's background
     * colour.
     */
    open fun setLayoutDirection() {
        if (designType == DesignType.DEFAULT) {
            val color: Int = ContextCompat.getColor(context, R.color.buttonYellow)
            findViewById<Button>(R.id.answerButton).setGradient(color, true, Translation.isRTL(), context)
        }
    }

    private fun applyDesign(info: DesignInfo?, resourceBaseURL: String, font: Font?) {
        // With no design info the inflated layout's own colours and fonts are kept.
        if (info == null) {
            return
        }

        if (designType == DesignType.DEFAULT) {
            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.tvTitle), info.defaultButton?.textColor)
            info.defaultButton?.backgroundColor?.let {
                findViewById<Button>(R.id.answerButton).setGradient(Color.parseColor(it), true, Translation.isRTL(), context)
            }
            // listOfNotNull drops whichever of the two views is missing. The font comes from the
            // character's fontFamily or the Font passed in.
            RemoteFontManager.applyFont(
                listOfNotNull(
                    findViewById<TextView>(R.id.tvTitle),
                    findViewById<TextView>(R.id.answerButton)
                ),
                this,
                info.character?.fontFamily,
                font,
                resourceBaseURL,
            )
        } else if (designType == DesignType.KIDOODLE) {
            // Reads the designInfo field rather than the info parameter. These are the same object
            // here only because configure assigns the field before calling applyDesign.
            findViewById<TextView>(R.id.tvTitle)?.let {
                TextViewUtils.setTextHexColor(
                    it,
                    designInfo?.mainSlip?.answerSettings?.textColor
                )
            }
            findViewById<TextView>(R.id.tvTitle)?.let {
                ViewUtils.setBackgroundTintHexColor(
                    it,
                    designInfo?.mainSlip?.answerSettings?.buttonColor
                )
            }
        }
    }

    /**
     * Registered only for KIDOODLE in configure. It swaps between hover colours and normal colours
     * as the view gains or loses focus.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (designType == DesignType.KIDOODLE) {
            ViewUtils.setBackgroundTintHexColor(
                findViewById<TextView>(R.id.tvTitle),
                if (hasFocus) {
                    designInfo?.mainSlip?.answerSettings?.buttonColorHover
                } else {
                    designInfo?.mainSlip?.answerSettings?.buttonColor
                }
            )

            if (findViewById<TextView>(R.id.tvTitle) != null) {
                TextViewUtils.setTextHexColor(
                    findViewById<TextView>(R.id.tvTitle),
                    if (hasFocus) {
                        designInfo?.mainSlip?.answerSettings?.textColorHover
                    } else {
                        designInfo?.mainSlip?.answerSettings?.textColor
                    }
                )
            }
            // Gaining focus sets alpha to 1, and losing it sets alpha to 0.55.
            disableShadow(hasFocus)
        }
    }


    /**
     * Clicks are routed to whichever view the current design type makes focusable: this view in
     * KIDOODLE, answerButton otherwise.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        if (designType == DesignType.KIDOODLE) {
            super.setOnClickListener(l)
        } else {
            findViewById<Button>(R.id.answerButton).setOnClickListener(l)
        }
    }

    private fun setupImageSizeMode(imageSize: ImageSize) {
        // Other design types keep the margins from their layout. LARGE uses the lifted top margin,
        // while MIDDLE and SMALL share the unlifted one.
        if (designType == DesignType.KIDOODLE) {
            when(imageSize) {
                ImageSize.LARGE -> setupImageSizeMode(
                    R.dimen.slip_tv_lift_top,
                    R.dimen.slip_image_large_vertical_margin,
                    R.dimen.slip_content_large_start_margin
                )
                ImageSize.MIDDLE -> setupImageSizeMode(
                    R.dimen.slip_tv_no_lift_top,
                    R.dimen.slip_image_middle_vertical_margin,
                    R.dimen.slip_content_middle_start_margin
                )
                ImageSize.SMALL -> setupImageSizeMode(
                    R.dimen.slip_tv_no_lift_top,
                    R.dimen.slip_image_small_vertical_margin,
                    R.dimen.slip_content_small_start_margin
                )
            }
        }
    }

    private fun setupImageSizeMode(
        @DimenRes liftTopResId: Int,
        @DimenRes imageVerticalMargin: Int,
        @DimenRes contentStartMargin: Int
    ) {
        // llAnswerContainer and pointsBadge are optional here. ivIcon and llAnswerContainer are
        // required below, and their parents must supply MarginLayoutParams, or the cast throws
        // ClassCastException.
        listOfNotNull(
            findViewById<LinearLayout>(R.id.llAnswerContainer),
            findViewById<LinearLayout>(R.id.pointsBadge)
        ).forEach { container ->
            container.layoutParams = (container.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = resources.getDimensionPixelSize(liftTopResId)
            }
        }

        val margin = resources.getDimensionPixelSize(imageVerticalMargin)
        val image = findViewById<ImageView>(R.id.ivIcon)
        image.layoutParams = (image.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // The same margin goes above and below the icon, so its vertical offset is symmetric.
            topMargin = margin
            bottomMargin = margin
        }

        findViewById<LinearLayout>(R.id.llAnswerContainer).layoutParams = (
            findViewById<LinearLayout>(R.id.llAnswerContainer).layoutParams
                as ViewGroup.MarginLayoutParams
            ).apply {
            marginStart = resources.getDimensionPixelSize(contentStartMargin)
        }
    }

    private fun disableShadow(disableShadow: Boolean) {
        // Despite the name, this only changes alpha: true gives fully opaque at 1f, and false
        // gives 0.55f.
        alpha = if (disableShadow) {
            1f
        } else {
            0.55f
        }
    }
}
