/*
 * Renders one trivia answer option as a row whose look depends on a DesignType: the KIDOODLE
 * design inflates its own layout and styles the whole row, while other designs style an inner
 * answerButton. Callers construct it, then call configure to set the text, image, margins, design
 * colours and font. When a user answer is already known, configure ends with markDone, and
 * markDone can also be called later on its own. markDone turns focus off and applies result
 * styling: tinted or image backgrounds for KIDOODLE, and mark icons and text colours otherwise.
 * configure stores designInfo and resourceBaseURL, which markDone, setMark and onFocusChange later
 * read, so configure must run first.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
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
import androidx.core.view.updateLayoutParams
import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.DesignType
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.AnswerDetail
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.TriviaAnswer
import com.valnolio.inthegametv.utils.ImageUtils
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.TextViewUtils
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.ViewUtils
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.setGradient

open class ITGTriviaAnswerView : LifecycleAwareLinearLayout,
    View.OnFocusChangeListener {

    /**
     * Stored by configure and read later by markDone, setMark, onFocusChange and the button style
     * methods; when it is null or a field is blank, those methods fall back to bundled colours and
     * drawables where they have one.
     */
    private var designInfo: DesignInfo? = null
    /**
     * Prefix for relative image paths. A trailing slash is dropped before the path is appended, so
     * base "res/" and path "/a.png" join as "res/a.png".
     */
    private var resourceBaseURL: String = ""
    /**
     * Only the custom=false constructor changes this; every other constructor leaves DEFAULT,
     * which selects the answerButton branches throughout.
     */
    private var designType: DesignType = DesignType.DEFAULT
    /**
     * Text of this option. markDone compares it with the user's answer and the correct answer to
     * decide which result styling applies.
     */
    private var answer: String = ""

    constructor(context: Context?) : super(context)

    constructor(
        context: Context?,
        custom: Boolean,
        designType: DesignType
    ) : super(context) {
        // With custom set, no layout is inflated and designType stays DEFAULT, so the findViewById
        // lookups in configure rely on children the view already has.
        if (!custom) {
            this.designType = designType
            loadLayout(designType)
        }
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        initAttrs(attrs)
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initAttrs(attrs)
    }

    @TargetApi(21)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    internal fun loadLayout(designType: DesignType) {
        // attachToRoot is true, so the inflated children become children of this LinearLayout and
        // later findViewById calls on this view reach them.
        LayoutInflater.from(context).inflate(
            if (designType == DesignType.KIDOODLE) {
                R.layout.view_trivia_answer_kidoodle
            } else {
                R.layout.view_trivia_answer
            },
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
        // For KIDOODLE the row itself takes focus, so only that design listens for focus changes
        // here; the other designs focus the inner button.
        if (designType == DesignType.KIDOODLE) {
            setOnFocusChangeListener(this)
        }

        this.designInfo = designInfo
        this.resourceBaseURL = itgEnvironment.resourceBaseURL

        // Runs before applyDesign, so a design background colour, when present, replaces the
        // yellow gradient set here.
        setLayoutDirection()

        // Margins depend on image size only for KIDOODLE; the other designs ignore imageSize.
        setupImageSizeMode(imageSize)

        this.answer = answer.answer

        // The null check lets layouts without a title view pass. When showImageOnly is true the
        // title is blanked, so only the image identifies the answer.
        if (findViewById<TextView>(R.id.tvTitle) != null) {
            findViewById<TextView>(R.id.tvTitle).text =
                if (answer.showImageOnly == true) "" else answer.answer
        }

        // Focus is enabled first; if userAnswerInfo is non-null, markDone below turns it off
        // again.
        configFocusable(true)

        applyDesign(designInfo, resourceBaseURL, font)

        // A non-null userAnswerInfo means the question is already answered, so the result styling
        // is shown at once, over the design's colours.
        userAnswerInfo?.let { markDone(it, itgEnvironment) }
        // A null or empty image path hides the icon with GONE.
        setImage(answer.image, resourceBaseURL)
    }

    /**
     * For KIDOODLE only the option the user picked changes, getting the correct or wrong tint or
     * image. For other designs the correct option gets the right mark and correct colours, and
     * every other option gets the wrong mark. The user's wrong pick also gets the incorrect
     * colours.
     */
    internal fun markDone(userAnswerInfo: TriviaAnswer, itgEnvironment: ITGEnvironment) {
        configFocusable(false)

        if (designType == DesignType.KIDOODLE) {
            // Example: the user picked "B" and it was right. Only the "B" view enters this branch,
            // and the other options keep their design colours.
            if (userAnswerInfo.isCorrect && answer == userAnswerInfo.answer) {
                // A blank image setting falls back to tinting the title background with the
                // correct colour; otherwise the image is set as the title background.
                if (designInfo?.mainSlip?.answerSettings?.quizAnswerImageCorrect.isNullOrBlank()) {
                    findViewById<TextView>(R.id.tvTitle).backgroundTintList =
                        ColorStateList.valueOf(
                            Color.parseColor(
                                designInfo?.mainSlip?.answerSettings?.quizAnswerColorCorrect
                            )
                        )
                } else {
                    ImageUtils.setBackgroundImage(
                        findViewById<TextView>(R.id.tvTitle),
                        designInfo?.mainSlip?.answerSettings?.quizAnswerImageCorrect ?: "",
                        itgEnvironment
                    )
                }

                // Prefixes the visible points badge with a plus sign once; the contains check
                // keeps repeated markDone calls from turning "10" into "++10".
                val pointsLabelText = findViewById<TextView>(R.id.pointsBadgeLabel).text.toString()
                if (findViewById<TextView>(R.id.pointsBadgeLabel).visibility == View.VISIBLE) {
                    if (!pointsLabelText.contains("+")) {
                        findViewById<TextView>(R.id.pointsBadgeLabel).text =
                            "+" + pointsLabelText
                    }
                }
            } else if (!userAnswerInfo.isCorrect && answer == userAnswerInfo.answer) {
                if (designInfo?.mainSlip?.answerSettings?.quizAnswerImageWrong.isNullOrBlank()) {
                    findViewById<TextView>(R.id.tvTitle).backgroundTintList =
                        ColorStateList.valueOf(
                            Color.parseColor(
                                designInfo?.mainSlip?.answerSettings?.quizAnswerColorWrong
                            )
                        )
                } else {
                    ImageUtils.setBackgroundImage(
                        findViewById<TextView>(R.id.tvTitle),
                        designInfo?.mainSlip?.answerSettings?.quizAnswerImageWrong ?: "",
                        itgEnvironment
                    )
                }
            }
        } else {
            // Answered rows align start and vertically centred, whatever gravity the layout gave
            // them.
            findViewById<LinearLayout>(R.id.ll_button_layout).gravity =
                Gravity.START or Gravity.CENTER_VERTICAL

            // Matching is by answer text, so two options with the same text are styled alike.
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
                // On portrait, non-TV devices the answered button's height becomes dpToPixel(80 /
                // 4); integer division gives 20 dp.
                if (context.isPortrait() && !isTV(context)) {
                    findViewById<Button>(R.id.answerButton).updateLayoutParams {
                        height = dpToPixel(80 / 4, context)
                    }
                }
            }
        }
    }

    /**
     * Uses the design's right or wrong logo when one is set. Before Picasso loads it, the old
     * drawable is cleared so the previous mark does not stay visible during loading. Otherwise the
     * bundled checkmark or xmark drawable is used. Either way the mark is made visible, if the
     * layout has ivCheckmark.
     */
    private fun setMark(correct: Boolean) {
        val customImagePath = if (correct) {
            designInfo?.rightAnswerLogo
        } else {
            designInfo?.wrongAnswerLogo
        }

        if (!customImagePath.isNullOrBlank()) {
            if (findViewById<ImageView>(R.id.ivCheckmark) != null) {
                findViewById<ImageView>(R.id.ivCheckmark).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivCheckmark).setImageDrawable(null)
                val url = resourceBaseURL.removeSuffix("/") + customImagePath
                Picasso.get().load(url).into(findViewById<ImageView>(R.id.ivCheckmark))
            }
        } else {
            val imageId = if (correct) R.drawable.checkmark else R.drawable.xmark
            val image = ContextCompat.getDrawable(context, imageId)
            if (findViewById<ImageView>(R.id.ivCheckmark) != null) {
                findViewById<ImageView>(R.id.ivCheckmark).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivCheckmark).setImageDrawable(image)
            }
        }
    }

    /**
     * A non-empty path is joined to the base URL and loaded with Picasso. If the path is empty, or
     * the layout has no ivIcon, the else branch runs; there the safe call hides the icon, or does
     * nothing when the view is absent.
     */
    fun setImage(urlString: String?, resourceBaseURL: String) {
        if (!urlString.isNullOrEmpty() && findViewById<ImageView>(R.id.ivIcon) != null) {
            val url = resourceBaseURL.removeSuffix("/") + urlString
            Picasso.get().load(url).into(findViewById<ImageView>(R.id.ivIcon))
        } else {
            val view = findViewById<ImageView>(R.id.ivIcon)
            view?.visibility = View.GONE
        }
    }

    /**
     * Uses the design's right-answer text colour if it is non-blank, else the bundled correct
     * colour. On non-TV DEFAULT layouts the button background is removed, leaving the coloured
     * text to show the result.
     */
    open fun setButtonStyleCorrect() {
        val color =
            if (designInfo?.rightAnswerTextColor.isNullOrBlank()) {
                ContextCompat.getColor(context, R.color.correct)
            } else {
                Color.parseColor(designInfo!!.rightAnswerTextColor)
            }
        findViewById<TextView>(R.id.tvTitle).setTextColor(color)

        if (designType == DesignType.DEFAULT && !isTV(context)) {
            findViewById<Button>(R.id.answerButton).background = null
        }
    }

    /**
     * Same steps as setButtonStyleCorrect, but with the wrong-answer colour; markDone applies it
     * only to the option the user picked wrongly.
     */
    open fun setButtonStyleIncorrect() {
        val color =
            if (designInfo?.wrongAnswerTextColor.isNullOrBlank()) {
                ContextCompat.getColor(context, R.color.wrong)
            } else {
                Color.parseColor(designInfo!!.wrongAnswerTextColor)
            }
        findViewById<TextView>(R.id.tvTitle).setTextColor(color)
        if (designType == DesignType.DEFAULT && !isTV(context)) {
            findViewById<Button>(R.id.answerButton).background = null
        }
    }

    /**
     * KIDOODLE focuses the whole row and adjusts its alpha. When disabling, the row is put in the
     * disableShadow(true) state; when enabling, the alpha follows the current focus. Other designs
     * toggle only the inner button.
     */
    private fun configFocusable(focusable: Boolean) {
        if (designType == DesignType.KIDOODLE) {
            isFocusable = focusable
            disableShadow(if (focusable) hasFocus() else true)
        } else {
            findViewById<Button>(R.id.answerButton).isFocusable = focusable
        }
    }

    /**
     * Paints the default yellow vertical gradient on the button, mirrored in RTL locales through
     * flipColors; other designs are left untouched.
     */
    open fun setLayoutDirection() {
        if (designType == DesignType.DEFAULT) {
            val endColor = ContextCompat.getColor(context, R.color.buttonYellow)
            findViewById<Button>(R.id.answerButton).setGradient(
                startColor = endColor,
                vertical = true,
                flipColors = Translation.isRTL(),
                context = context
            )
        }
    }

    /**
     * Null design info leaves the layout's own styling in place. DEFAULT recolours the title and
     * the button gradient and applies the remote or given font to both. KIDOODLE sets the title's
     * text colour and background tint from answerSettings.
     */
    private fun applyDesign(info: DesignInfo?, resourceBaseURL: String, font: Font?) {
        if (info == null) return
        if (designType == DesignType.DEFAULT) {
            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.tvTitle), info.defaultButton?.textColor)
            info.defaultButton?.backgroundColor?.let { backgroundColor ->
                val startColor = Color.parseColor(backgroundColor)
                findViewById<Button>(R.id.answerButton).setGradient(
                    startColor = startColor,
                    vertical = true,
                    flipColors = Translation.isRTL(),
                    context = context
                )
            }
            // listOfNotNull drops whichever of the two views the layout lacks.
            RemoteFontManager.applyFont(
                listOfNotNull<TextView>(
                    findViewById<TextView>(R.id.tvTitle),
                    findViewById<Button>(R.id.answerButton)
                ),
                this,
                info.character?.fontFamily,
                font,
                resourceBaseURL
            )
        } else if (designType == DesignType.KIDOODLE) {
            findViewById<TextView>(R.id.tvTitle)?.let {
                TextViewUtils.setTextHexColor(it, designInfo?.mainSlip?.answerSettings?.textColor)
            }
            findViewById<TextView>(R.id.tvTitle)?.let {
                ViewUtils.setBackgroundTintHexColor(it, designInfo?.mainSlip?.answerSettings?.buttonColor)
            }
        }
    }

    /**
     * Swaps the title's tint and text colour between the hover and normal answerSettings values,
     * then sets alpha through disableShadow. configure registers this listener only for KIDOODLE.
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

            findViewById<TextView>(R.id.tvTitle)?.let {
                TextViewUtils.setTextHexColor(
                    it,
                    if (hasFocus) {
                        designInfo?.mainSlip?.answerSettings?.textColorHover
                    } else {
                        designInfo?.mainSlip?.answerSettings?.textColor
                    }
                )
            }

            disableShadow(hasFocus)
        }
    }

    /**
     * Routes the listener to whatever is focusable for the design: the row itself for KIDOODLE,
     * the inner answerButton otherwise, so activating the focused element triggers it.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        if (designType == DesignType.KIDOODLE) {
            super.setOnClickListener(l)
        } else {
            findViewById<Button>(R.id.answerButton).setOnClickListener(l)
        }
    }

    /**
     * LARGE lifts content with slip_tv_lift_top. MIDDLE and SMALL keep the no-lift top and differ
     * only in image vertical margin and content start margin.
     */
    private fun setupImageSizeMode(imageSize: ImageSize) {
        if (designType == DesignType.KIDOODLE) {
            when (imageSize) {
                ImageSize.LARGE ->
                    setupImageSizeMode(
                        R.dimen.slip_tv_lift_top,
                        R.dimen.slip_image_large_vertical_margin,
                        R.dimen.slip_content_large_start_margin
                    )

                ImageSize.MIDDLE ->
                    setupImageSizeMode(
                        R.dimen.slip_tv_no_lift_top,
                        R.dimen.slip_image_middle_vertical_margin,
                        R.dimen.slip_content_middle_start_margin
                    )

                ImageSize.SMALL ->
                    setupImageSizeMode(
                        R.dimen.slip_tv_no_lift_top,
                        R.dimen.slip_image_small_vertical_margin,
                        R.dimen.slip_content_small_start_margin
                    )

                else -> Unit
            }
        }
    }

    /**
     * Top lift goes to the answer container and the points badge, either of which may be missing.
     * The icon gets equal top and bottom margins, and the container gets the start margin.
     */
    private fun setupImageSizeMode(
        @DimenRes liftTopResId: Int,
        @DimenRes imageVerticalMargin: Int,
        @DimenRes contentStartMargin: Int
    ) {
        listOfNotNull(
            findViewById<LinearLayout>(R.id.llAnswerContainer),
            findViewById<LinearLayout>(R.id.pointsBadge)
        ).forEach {
            it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = resources.getDimensionPixelSize(liftTopResId)
            }
        }

        val margin = resources.getDimensionPixelSize(imageVerticalMargin)
        findViewById<ImageView>(R.id.ivIcon).updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = margin
            bottomMargin = margin
        }

        findViewById<LinearLayout>(R.id.llAnswerContainer)
            .updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginStart = resources.getDimensionPixelSize(contentStartMargin)
            }
    }

    /**
     * Only alpha changes. Passing true, which happens when focused or answered, applies
     * FOCUSED_ITEM_ALPHA; passing false applies NOT_FOCUSED_ITEM_ALPHA.
     */
    private fun disableShadow(disableShadow: Boolean) {
        alpha = if (disableShadow) {
            FOCUSED_ITEM_ALPHA
        } else {
            NOT_FOCUSED_ITEM_ALPHA
        }
    }
}
