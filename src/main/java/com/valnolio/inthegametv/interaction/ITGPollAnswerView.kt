/*
 * Renders one answer option of a poll or prediction as a row with a title, an optional image, an
 * optional points badge and a vote statistic, styled for either the DEFAULT or the KIDOODLE
 * design. A layout is inflated first, through the constructor that takes a custom flag or through
 * loadLayout. Then one of the configure overloads stores counts and design data, fills the views,
 * applies colours and fonts, and starts the image load. Later calls (setStats,
 * updateStatsAfterAnswering, markCompleted, markDone) reuse those stored values to refresh the row
 * once a choice is made. designType steers nearly every branch: KIDOODLE makes the whole view
 * focusable and recolours it on focus, while DEFAULT hands focus and clicks to the inner answer
 * button.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DimenRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.DesignType
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.PollAnswer
import com.valnolio.inthegametv.utils.PointUtils
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.TextViewUtils
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.ViewUtils
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.setGradient

import java.text.DecimalFormat

open class ITGPollAnswerView : LifecycleAwareLinearLayout, View.OnFocusChangeListener {

    /**
     * Selects the stats text format in setStats. Anything other than "percentage" or "numbers"
     * shows both the count and the percent.
     */
    internal var type = "percentage"
    internal var answer: String? = null
    internal var closeOption: CloseOption? = null

    private var imageTarget: com.squareup.picasso.Target? = null
    /**
     * The vote counts are kept after configure so that updateStatsAfterAnswering can recompute
     * from them.
     */
    private var votes = 0
    private var totalVotes = 0
    /**
     * Set only by the text-only configure overload, so that markDone keeps the stats hidden for
     * rows that have no counts.
     */
    private var hideStats = false
    private var designInfo: DesignInfo? = null
    private var showImageOnly: Boolean = false

    internal var translation = Translation(context)

    open var iconPosition = ITGIconPosition.LEFT

    /**
     * Stays DEFAULT unless the constructor with custom == false sets it. loadLayout on its own
     * inflates a layout but does not change this field.
     */
    private var designType = DesignType.DEFAULT

    /**
     * Looked up on every access, so it is only usable after a layout containing pointsBadge has
     * been inflated.
     */
    private val pointsBadge: View
        get() = findViewById(R.id.pointsBadge)

    constructor(context: Context?) : super(context)

    /**
     * With custom == true nothing is inflated and designType stays DEFAULT, so the caller must
     * supply the child views before calling configure.
     */
    constructor(context: Context?, custom: Boolean, designType: DesignType) : super(context) {
        if (!custom) {
            this.designType = designType
            loadLayout(designType)
        }
    }

    /**
     * The attribute constructors inflate no layout, and initAttrs is empty.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    internal fun loadLayout(designType: DesignType) {
        LayoutInflater.from(context).inflate(
            if (designType == DesignType.KIDOODLE) R.layout.view_poll_answer_kidoodle else R.layout.view_poll_answer,
            this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {

    }

    /**
     * The order of steps matters. type is set before setStats so the right format is used.
     * showImageOnly is set before setStats so its alignment branch applies. setLayoutDirection
     * paints the default gradient first, so applyDesign can replace it with a design colour.
     */
    internal fun configure(answer: PollAnswer, totalVotes: Int, didAnswer: Boolean,
                           viewType: String, showPoints: Boolean, resourceBaseURL: String,
                           designInfo: DesignInfo?, font: Font?, imageSize: ImageSize = ImageSize.SMALL) {

        // Only KIDOODLE rows listen to their own focus changes, because only there is the whole
        // view focusable.
        if (designType == DesignType.KIDOODLE) {
            onFocusChangeListener = this
        }

        setLayoutDirection(showPoints)

        setupImageSizeMode(imageSize)

        if (this.findViewById<TextView>(R.id.tvTitle) != null) {
            // Image-only answers blank and hide the title so that the image and stats fill the
            // row.
            this.findViewById<TextView>(R.id.tvTitle).text = if(answer.showImageOnly == true) "" else answer.answer
            this.findViewById<TextView>(R.id.tvTitle).visibility = if (answer.showImageOnly == true) View.GONE else View.VISIBLE
        }

        this.showImageOnly = answer.showImageOnly ?: false

        type = viewType
        this.answer = answer.answer
        votes = answer.totals
        this.totalVotes = totalVotes
        setStats(answer.totals, totalVotes)

        this.designInfo = designInfo

        if (showPoints) {
            this.pointsBadge.visibility = View.VISIBLE
            findViewById<View>(R.id.spacer)?.visibility = View.INVISIBLE;
            val pointString = PointUtils.formatPoints(answer.reward)
            // For non-KIDOODLE designs each space in the translated label becomes a line break, so
            // the words stack inside the badge.
            this.findViewById<TextView>(R.id.pointsBadgeLabel).text =
                    if (designType == DesignType.KIDOODLE) {
                        pointString
                    } else {
                        translation.translate(Translation.PREDICTION_PTS, mapOf(TranslationKey.POINTS to pointString))
                            .replace(" ", "\n")
                    }
        }

        // Stats are shown right away only if the user already answered, and such a row is made
        // non-focusable.
        findViewById<TextView>(R.id.tvAnswerStats).visibility = if (didAnswer) View.VISIBLE else View.GONE
        configFocusable(!didAnswer)

        applyDesign(designInfo, resourceBaseURL, showPoints, font)

        if (!answer.image.isNullOrEmpty()) {
            val url = "${resourceBaseURL.removeSuffix("/")}${answer.image}"
            // Picasso holds a Target only weakly, so the field keeps this callback alive until the
            // load finishes.
            imageTarget = object : com.squareup.picasso.Target {
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    Log.e(
                        this::class.simpleName,
                        "Failed to load image ${e?.localizedMessage ?: e?.message ?: ""}"
                    )
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                override fun onBitmapLoaded(bitmap: Bitmap?, from: com.squareup.picasso.Picasso.LoadedFrom?) {
                    Log.d(this::class.simpleName, "Did load image")
                    (context as? Activity)?.runOnUiThread {
                        if (bitmap == null) {
                            return@runOnUiThread
                        }
                        if (this@ITGPollAnswerView.findViewById<ImageView>(R.id.ivIcon) != null) {
                            if (designType == DesignType.DEFAULT) {
                                // DEFAULT rows scale the bitmap to a 40 dp square without
                                // filtering, while KIDOODLE rows show it at its loaded size.
                                val imageSize = dpToPixel(40, context)
                                val scaledBitmap =
                                    Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, false)

                                findViewById<ImageView>(R.id.ivIcon).setImageBitmap(scaledBitmap)
                            } else if (designType == DesignType.KIDOODLE) {
                                findViewById<ImageView>(R.id.ivIcon).setImageBitmap(bitmap)
                            }


                        }
                    }
                }
            }
            Picasso.get().load(url).into(imageTarget!!)
        } else {
            findViewById<ImageView>(R.id.ivIcon)?.visibility = View.GONE
        }
    }

    /**
     * Text-only variant with no votes, image or points. hideStats is set so that a later markDone
     * never reveals the stats line.
     */
    internal fun configure(text: String, resourceBaseURL: String, designInfo: DesignInfo?, font: Font?) {
        if (this.findViewById<TextView>(R.id.tvTitle) != null) {
            this.findViewById<TextView>(R.id.tvTitle).text = text
        }
        this.answer = text
        votes = 0
        totalVotes = 0
        hideStats = true
        findViewById<TextView>(R.id.tvAnswerStats).visibility = View.GONE

        if (findViewById<ImageView>(R.id.ivIcon) != null) {
            findViewById<ImageView>(R.id.ivIcon).visibility = View.GONE
        }
        configFocusable(true)
        applyDesign(designInfo, resourceBaseURL, false, font)
    }

    /**
     * Example: votes 3 and totalVotes 8 give 37.5, shown as "37.5%" for "percentage", "3" for
     * "numbers" and "3 - 37.5%" otherwise. A total of 0 avoids division and shows 0.0. The pattern
     * always prints one fractional digit, and DecimalFormat uses the default locale's decimal
     * separator.
     */
    internal fun setStats(votes: Int, totalVotes: Int) {
        val percent = if (totalVotes == 0) 0.0 else votes.toDouble() / totalVotes * 100
        val df = DecimalFormat("##0.0")
        val percentString = df.format(percent)

        findViewById<TextView>(R.id.tvAnswerStats).text = when {
            type == "percentage" -> "$percentString%"
            type == "numbers" -> "$votes"
            else -> "$votes - $percentString%"
        }

        // For image-only answers the stats text is stretched to full height and start-aligned, and
        // any vertical offset is cleared.
        if(showImageOnly) {
            findViewById<TextView>(R.id.tvAnswerStats).gravity = (Gravity.START or Gravity.CENTER_VERTICAL)
            findViewById<TextView>(R.id.tvAnswerStats).translationY = 0F

            findViewById<TextView>(R.id.tvAnswerStats).apply {
                this.layoutParams = this.layoutParams.apply {
                    this.height = LinearLayout.LayoutParams.MATCH_PARENT
                }
            }
        }
    }

    /**
     * Always adds one to the total but adds one to this answer's votes only when isCorrect is
     * true. Example: 3 of 8 becomes 4 of 9 (44.4%) when true, or 3 of 9 (33.3%) when false.
     */
    internal fun updateStatsAfterAnswering(isCorrect: Boolean) {
        val newVotes = votes + if (isCorrect) 1 else 0
        val newTotal = totalVotes + 1

        setStats(newVotes, newTotal)
    }

    internal fun markCompleted(selected: Boolean) {
        setButtonStyleCompleted(selected)
    }

    open fun setButtonStyleCompleted(selected: Boolean) {
        if (designType == DesignType.KIDOODLE) {
            // The takeIf only filters a mainSlip whose answerSettings is null, so a missing block
            // leaves every colour argument null.
            val answerSettings = designInfo?.mainSlip?.takeIf { it.answerSettings != null }?.answerSettings

            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.tvTitle),
                if (selected) answerSettings?.pollAndPredictionTextColorChosen
                else answerSettings?.pollAndPredictionTextColorNotChosen
            )
            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.tvAnswerStats),
                if (selected) answerSettings?.pollAndPredictionPercentageChosen
                else answerSettings?.pollAndPredictionPercentageNotChosen
            )

            ViewUtils.setBackgroundTintHexColor(findViewById<TextView>(R.id.tvTitle),
                if (selected) answerSettings?.pollAndPredictionBackgroundColorChosen
                else answerSettings?.pollAndPredictionBackgroundColorNotChosen
            )

        } else {
            val designColor = if (selected) designInfo?.chosenTextColor else designInfo?.notChosenTextColor
            // If the design gives no colour for this state, the app's correct or wrong colour is
            // used. Color.parseColor throws IllegalArgumentException on a malformed hex string.
            val color = if (designColor.isNullOrBlank()) {
                ContextCompat.getColor(context, if (selected) R.color.correct else R.color.wrong)
            } else {
                Color.parseColor(designColor)
            }


            findViewById<TextView>(R.id.tvTitle).setTextColor(color)
            findViewById<TextView>(R.id.tvAnswerStats).setTextColor(color)
            // Lifts the title by 4 dp on TV and 3 dp elsewhere. Removing the button background
            // afterwards leaves only the coloured text.
            findViewById<TextView>(R.id.tvTitle).translationY =
                dpToPixel(if (isTV(context)) -4 else -3, context).toFloat()
            findViewById<Button>(R.id.answerButton).background = null
        }

        // Rebuilds the title's current typeface with NORMAL style, which drops any bold or italic
        // style on completed rows.
        findViewById<TextView>(R.id.tvTitle).setTypeface(
            Typeface.create(
                findViewById<TextView>(
                    R.id.tvTitle
                ).typeface, Typeface.NORMAL
            )
        )
    }

    /**
     * Reveals the stats unless this row was set up as text-only, then stops it from taking focus.
     */
    internal fun markDone() {
        if (!hideStats) {
            findViewById<TextView>(R.id.tvAnswerStats).visibility = View.VISIBLE
        }

        configFocusable(false)
    }

    /**
     * KIDOODLE makes the whole view focusable. When disabling, it forces disableShadow(true); when
     * enabling, the current focus state decides the alpha. DEFAULT toggles only the inner answer
     * button.
     */
    private fun configFocusable(focusable: Boolean) {
        if (designType == DesignType.KIDOODLE) {
            isFocusable = focusable
            disableShadow(if(focusable) hasFocus() else true)
        } else {
            findViewById<Button>(R.id.answerButton).isFocusable = focusable
        }
    }

    /**
     * Only DEFAULT rows get the initial gradient, built from the app's buttonYellow colour.
     */
    open fun setLayoutDirection(showPoints: Boolean) {
        if (designType == DesignType.DEFAULT) {
            val color = ContextCompat.getColor(context, R.color.buttonYellow)
            findViewById<Button>(R.id.answerButton).setGradient(
                color,
                true,
                Translation.isRTL(),
                context,
                false,
                showPoints
            )
        }
    }

    /**
     * Does nothing when info is null, which leaves the colours set by the layout and by
     * setLayoutDirection.
     */
    private fun applyDesign(info: DesignInfo?, resourceBaseURL: String, showPoints: Boolean, font: Font?) {
        info ?: return

        if (designType == DesignType.DEFAULT) {
            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.tvAnswerStats),
                info.character?.textColor)
            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.tvTitle),
                info.defaultButton?.textColor)

            // A design background colour replaces the gradient painted earlier in configure. A
            // malformed hex string throws here.
            info.defaultButton?.backgroundColor?.also { hex ->
                val color = Color.parseColor(hex)

                findViewById<Button>(R.id.answerButton).setGradient(color, true,
                    Translation.isRTL(), context, false, showPoints)

            }

            RemoteFontManager.applyFont(listOfNotNull(findViewById<TextView>(R.id.tvAnswerStats),
                findViewById<TextView>(R.id.tvTitle), findViewById<Button>(R.id.answerButton)),
                this, info.character?.fontFamily, font, resourceBaseURL)
        } else if (designType == DesignType.KIDOODLE) {
            // This branch reads the designInfo field rather than the info parameter, so configure
            // must have stored designInfo before calling applyDesign, as it does.
            ViewUtils.setBackgroundTintHexColor(findViewById<TextView>(R.id.tvTitle), designInfo?.mainSlip?.answerSettings?.buttonColor)
            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.tvTitle), designInfo?.mainSlip?.answerSettings?.textColor)
        }
    }

    /**
     * KIDOODLE rows swap the button and text colours between the hover and normal settings and
     * adjust alpha to match the focus state.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (designType == DesignType.KIDOODLE) {
            ViewUtils.setBackgroundTintHexColor(findViewById<TextView>(R.id.tvTitle),
                if (hasFocus) designInfo?.mainSlip?.answerSettings?.buttonColorHover
                else designInfo?.mainSlip?.answerSettings?.buttonColor
            )

            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.tvTitle),
                if (hasFocus) designInfo?.mainSlip?.answerSettings?.textColorHover
                else designInfo?.mainSlip?.answerSettings?.textColor
            )

            disableShadow(hasFocus)
        }

    }

    /**
     * Clicks go where focus lives: to this view for KIDOODLE, or to the inner answerButton
     * otherwise. A layout must therefore be inflated before this is called.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        if (designType == DesignType.KIDOODLE) {
            super.setOnClickListener(listener)
        } else {
            findViewById<Button>(R.id.answerButton).setOnClickListener(listener)
        }

    }

    /**
     * Only KIDOODLE layouts are resized. LARGE uses the lifted top dimension and its own margins,
     * while MIDDLE and SMALL keep the non-lifted top and differ only in their margins.
     */
    private fun setupImageSizeMode(imageSize: ImageSize) {
        if (designType == DesignType.KIDOODLE) {
            when(imageSize) {
                ImageSize.LARGE -> {
                    setupImageSizeMode(R.dimen.slip_tv_content_lift_top,
                        R.dimen.slip_image_large_vertical_margin,
                        R.dimen.slip_content_large_start_margin)
                }
                ImageSize.MIDDLE -> {
                    setupImageSizeMode(R.dimen.slip_tv_no_lift_top,
                        R.dimen.slip_image_middle_vertical_margin,
                        R.dimen.slip_content_middle_start_margin)
                }
                ImageSize.SMALL -> {
                    setupImageSizeMode(R.dimen.slip_tv_no_lift_top,
                        R.dimen.slip_image_small_vertical_margin,
                        R.dimen.slip_content_small_start_margin)
                }
                else -> {}
            }
        }
    }

    /**
     * Applies one top margin to both the answer container and the points badge, equal top and
     * bottom margins to the icon, and a start margin to the content. Reassigning layoutParams
     * makes each view request a new layout.
     */
    private fun setupImageSizeMode(@DimenRes liftTopResId: Int, @DimenRes imageVerticalMargin: Int,
                                   @DimenRes contentStartMargin: Int) {
        listOfNotNull(findViewById<ConstraintLayout>(R.id.cl_answer_poll), pointsBadge).forEach { targetView ->
            (targetView.layoutParams as MarginLayoutParams).apply {
                topMargin = resources.getDimensionPixelSize(liftTopResId)
                targetView.layoutParams = this
            }
        }

        findViewById<ImageView>(R.id.ivIcon).apply {
            val margin = resources.getDimensionPixelSize(imageVerticalMargin)
            (layoutParams as MarginLayoutParams).apply {
                topMargin = margin
                bottomMargin = margin
                layoutParams = this
            }
        }

        findViewById<LinearLayout>(R.id.llAnswerContainer).apply {
            (layoutParams as MarginLayoutParams).apply {
                val margin = resources.getDimensionPixelSize(contentStartMargin)
                marginStart = margin
                layoutParams = this
            }
        }
    }

    /**
     * A true argument selects FOCUSED_ITEM_ALPHA, and false selects NOT_FOCUSED_ITEM_ALPHA.
     */
    private fun disableShadow(disableShadow: Boolean) {
        alpha = if(disableShadow) FOCUSED_ITEM_ALPHA else NOT_FOCUSED_ITEM_ALPHA
    }
}
