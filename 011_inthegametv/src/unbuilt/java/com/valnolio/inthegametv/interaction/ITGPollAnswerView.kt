/*
 * Renders one poll or prediction answer as a selectable row with a title, a vote-stats label, an
 * optional points badge and an optional image loaded through Picasso. A caller first builds it
 * with the custom=false constructor so a layout is inflated, then calls one of the configure
 * overloads, and later drives it with updateStatsAfterAnswering, markCompleted and markDone. The
 * fields that configure fills (type, votes, totalVotes, showImageOnly, hideStats, designInfo) are
 * read again by setStats, the completed styling and the focus handler. DesignType splits behaviour
 * throughout: KIDOODLE makes the whole view focusable and clickable, with hover tints and alpha
 * dimming. Other design types hand focus and clicks to the inner answerButton and paint it with a
 * gradient instead.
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
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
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

internal open class ITGPollAnswerView : LifecycleAwareLinearLayout, View.OnFocusChangeListener {
    /**
     * Selects the stats text in setStats: "percentage" shows only the percent, "numbers" shows
     * only the count, and any other value shows both.
     */
    internal var type = "percentage"
    internal var answer: String? = null
    internal var closeOption: CloseOption? = null
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so a target held
     * only locally could be collected before onBitmapLoaded runs.
     */
    private var imageTarget: Target? = null
    /**
     * Baseline counts from the last poll configure; updateStatsAfterAnswering adds the user's vote
     * to these without storing the result back.
     */
    private var votes: Int = 0
    private var totalVotes: Int = 0
    /**
     * Set only by the text-only configure, so that markDone keeps the stats label hidden for
     * answers that have no vote data.
     */
    private var hideStats = false
    private var designInfo: DesignInfo? = null
    private var showImageOnly = false
    /**
     * Looked up again on every access and typed non-null, so it needs a pointsBadge view in the
     * inflated layout.
     */
    private val pointsBadge: View
        get() = findViewById(R.id.pointsBadge)

    internal var translation = Translation(context)

    open var iconPosition = ITGIconPosition.LEFT

    /**
     * Changed only by the three-argument constructor when custom is false; every other constructor
     * leaves it DEFAULT.
     */
    private var designType = DesignType.DEFAULT

    constructor(context: Context?) : super(context)


    /**
     * When custom is true, nothing is inflated and designType stays DEFAULT, so the caller must
     * provide the expected child views before configure.
     */
    constructor(context: Context?, custom: Boolean, designType: DesignType) : super(context) {
        if (!custom) {
            this.designType = designType
            loadLayout(designType)
        }
    }

    /**
     * The XML constructors neither inflate a layout nor set designType.
     */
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
     * Inflates straight into this view (attachToRoot is true), so every later findViewById
     * resolves against these children.
     */
    internal fun loadLayout(designType: DesignType) {
        LayoutInflater.from(context).inflate(
            when(designType) {
                DesignType.KIDOODLE -> R.layout.view_poll_answer_kidoodle
                else -> R.layout.view_poll_answer
            },
            this,
            true
        )
    }

    private fun initAttrs(attrs: AttributeSet?) {

    }

    /**
     * The order matters: the size mode and gradient come first, then the fields setStats reads,
     * then design colours that may overwrite the gradient, and finally the asynchronous image
     * load.
     */
    internal fun configure(answer: PollAnswer, totalVotes: Int, didAnswer: Boolean, viewType: String, showPoints: Boolean, resourceBaseURL: String, designInfo: DesignInfo?, font: Font?, imageSize: ImageSize = ImageSize.SMALL) {
        if(designType == DesignType.KIDOODLE) {
            setOnFocusChangeListener(this)
        }

        // On DEFAULT this paints the yellow gradient; applyDesign below repaints it if the design
        // supplies a button background colour.
        setLayoutDirection(showPoints)

        setupImageSizeMode(imageSize)

        findViewById<TextView>(R.id.tvTitle)?.let {
            val realAnswer = if(answer.showImageOnly == true) "" else answer.answer
            it.text = realAnswer
            it.visibility = if(answer.showImageOnly != true) View.VISIBLE else View.GONE
        }

        // Must be assigned before setStats below, which reads showImageOnly and type to format and
        // place the stats label.
        showImageOnly = answer.showImageOnly == true
        this.type = viewType
        this.answer = answer.answer
        this.votes = answer.totals
        this.totalVotes = totalVotes
        setStats(answer.totals, totalVotes)
        this.designInfo = designInfo

        if(showPoints) {
            this.pointsBadge.visibility = View.VISIBLE
            // INVISIBLE rather than GONE, so the spacer still takes up its space in the layout.
            this.findViewById<View>(R.id.spacer)?.visibility = View.INVISIBLE

            val pointsString = PointUtils.formatPoints(answer.reward)

            // For non-KIDOODLE designs, each space in the translated label becomes a line break,
            // so a two-word points label is shown stacked on two lines.
            this.findViewById<TextView>(R.id.pointsBadgeLabel).text =
                if(designType == DesignType.KIDOODLE) pointsString
                else translation.translate(Translation.PREDICTION_PTS, mapOf(TranslationKey.POINTS to pointsString)).replace(" ", "\n")
        }

        // Stats are visible from the start only when the user has already answered; markDone
        // reveals them later otherwise.
        findViewById<TextView>(R.id.tvAnswerStats).visibility = if(didAnswer) VISIBLE else GONE

        // An answer the user has already given cannot take focus again.
        configFocusable(!didAnswer)
        applyDesign(designInfo, resourceBaseURL, showPoints, font)

        if(answer.image?.isNotEmpty() == true) {
            // Stripping a trailing slash avoids a double slash when the image path starts with
            // one: base "res/" plus "/a.png" gives "res/a.png".
            val url = "${resourceBaseURL.removeSuffix("/")}${answer.image}"
            this.imageTarget = object: Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) { }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    Log.e(this::class.simpleName, "Failed to load image ${e?.localizedMessage ?: e?.message ?: ""}")
                }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    Log.d(this::class.simpleName, "Did load image")

                    (this@ITGPollAnswerView.context as? Activity)?.runOnUiThread {
                        if(bitmap != null && findViewById<ImageView>(R.id.ivIcon) != null) {
                            if(designType == DesignType.DEFAULT) {
                                // DEFAULT scales the bitmap to a 40dp square without filtering;
                                // KIDOODLE uses the bitmap at its loaded size.
                                val size = 40.dpToPixel(this@ITGPollAnswerView.context)
                                val resized = Bitmap.createScaledBitmap(bitmap, size, size, false)
                                findViewById<ImageView>(R.id.ivIcon).setImageBitmap(resized)
                            } else if(designType == DesignType.KIDOODLE) {
                                findViewById<ImageView>(R.id.ivIcon).setImageBitmap(bitmap)
                            }
                        }
                    }
                }

            }
            Picasso.get().load(url).into(this.imageTarget!!)
        } else {
            // With no image path, the icon is removed from the layout so that it takes no space.
            findViewById<ImageView>(R.id.ivIcon)?.let {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Text-only variant: it zeroes the counts, marks the stats as permanently hidden, keeps the
     * row focusable and never shows points; type and showImageOnly keep their previous values.
     */
    internal fun configure(text: String, resourceBaseURL: String, designInfo: DesignInfo?, font: Font?) {
        findViewById<TextView>(R.id.tvTitle)?.setText(text)
        this.answer = text
        this.votes = 0
        this.totalVotes = 0
        this.hideStats = true

        findViewById<TextView>(R.id.tvAnswerStats).visibility = GONE
        findViewById<ImageView>(R.id.ivIcon)?.let {
            it.visibility = View.GONE
        }

        configFocusable(true)
        applyDesign(designInfo, resourceBaseURL, false, font)
    }

    internal fun setStats(votes: Int, totalVotes: Int) {
        // A zero total gives 0% instead of dividing 0.0 by 0.0, which would produce NaN.
        val percent: Double = if (totalVotes == 0) {
            0.0
        } else {
            (votes.toDouble() / totalVotes.toDouble()) * 100
        }
        // One vote of three is 33.333..., which this pattern prints as "33.3"; zero prints as
        // "0.0", and the decimal separator follows the default locale.
        val percentString = DecimalFormat("##0.0").format(percent)

        // With 1 vote of 3, the texts are "33.3%", "1" and "1 - 33.3%" for percentage, numbers and
        // the fallback.
        findViewById<TextView>(R.id.tvAnswerStats).text = when (type) {
            "percentage" -> "$percentString%"
            "numbers" -> "$votes"
            else -> "$votes - $percentString%"
        }

        // In image-only mode there is no title, so the stats label is stretched to full height and
        // centred vertically at the start edge.
        if(showImageOnly) {
            findViewById<TextView>(R.id.tvAnswerStats).gravity = Gravity.START or Gravity.CENTER_VERTICAL
            findViewById<TextView>(R.id.tvAnswerStats).translationY = 0f
            findViewById<TextView>(R.id.tvAnswerStats).updateLayoutParams {
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    /**
     * Counts the user's vote toward the total and, when isCorrect is true, toward this answer too:
     * 2 of 4 becomes 3 of 5, shown as 60.0%. The stored baseline is not updated, so repeated calls
     * give the same result.
     */
    internal fun updateStatsAfterAnswering(isCorrect: Boolean) {
        val newVotes = this.votes + (if(isCorrect) 1 else 0)
        val newTotalVotes = this.totalVotes + 1

        setStats(newVotes, newTotalVotes)
    }

    /**
     * Goes through the open setButtonStyleCompleted so that subclasses can replace the completed
     * styling.
     */
    internal fun markCompleted(selected: Boolean) {
        this.setButtonStyleCompleted(selected)
    }

    /**
     * KIDOODLE takes the chosen or not-chosen colours for title text, stats and title background
     * from answerSettings. Other designs use designInfo's chosen or not-chosen text colour and
     * fall back to R.color.correct or R.color.wrong when that colour is null or blank.
     */
    open fun setButtonStyleCompleted(selected: Boolean) {
        if(designType == DesignType.KIDOODLE) {
            val settings = designInfo?.mainSlip?.answerSettings
            findViewById<TextView>(R.id.tvTitle).setTextColor(
                Color.parseColor(
                    if(selected) {
                        settings?.pollAndPredictionTextColorChosen
                    } else {
                        settings?.pollAndPredictionTextColorNotChosen
                    }
                )
            )

            findViewById<TextView>(R.id.tvAnswerStats).setTextColor(
                Color.parseColor(
                    if(selected) {
                        settings?.pollAndPredictionPercentageChosen
                    } else {
                        settings?.pollAndPredictionPercentageNotChosen
                    }
                )
            )
            findViewById<TextView>(R.id.tvTitle).backgroundTintList = ColorStateList.valueOf(
                Color.parseColor(
                    if(selected) {
                        settings?.pollAndPredictionBackgroundColorChosen
                    } else {
                        settings?.pollAndPredictionBackgroundColorNotChosen
                    }
                )
            )
        } else {
            val designColorString = if (selected) {
                designInfo?.chosenTextColor
            } else {
                designInfo?.notChosenTextColor
            }

            val textColor = if (designColorString.isNullOrBlank()) {
                ContextCompat.getColor(context, if (selected) R.color.correct else R.color.wrong)
            } else {
                Color.parseColor(designColorString)
            }
            findViewById<TextView>(R.id.tvTitle).setTextColor(textColor)
            findViewById<TextView>(R.id.tvAnswerStats).setTextColor(textColor)
            // Nudges the title upward by 4dp when isTV reports true and by 3dp otherwise.
            findViewById<TextView>(R.id.tvTitle).translationY = (if (isTV(context)) -4 else -3).dpToPixel(context).toFloat()
            // Removes the button background, so only the coloured text marks the completed state.
            findViewById<Button>(R.id.answerButton).background = null
        }
        // Keeps the current typeface family but forces normal style, dropping any bold or italic.
        findViewById<TextView>(R.id.tvTitle).setTypeface(Typeface.create(findViewById<TextView>(R.id.tvTitle).typeface, Typeface.NORMAL))
    }

    /**
     * Ends interaction: stats are revealed unless the text-only configure hid them, and focus is
     * turned off.
     */
    internal fun markDone() {
        if(!hideStats) {
            findViewById<TextView>(R.id.tvAnswerStats).visibility = View.VISIBLE
        }
        configFocusable(false)
    }

    /**
     * KIDOODLE makes the whole view focusable. A focusable row is dimmed unless it already has
     * focus, and a non-focusable (finished) row always shows at full opacity. Other designs toggle
     * only the inner button.
     */
    private fun configFocusable(focusable: Boolean) {
        if(designType == DesignType.KIDOODLE) {
            isFocusable = focusable
            disableShadow(if(focusable) hasFocus() else true)
        } else {
            findViewById<Button>(R.id.answerButton).isFocusable = focusable
        }
    }

    /**
     * Paints the DEFAULT answer button with a yellow gradient, passing the RTL flag from
     * Translation and showPoints to setGradient; other design types are left untouched.
     */
    open fun setLayoutDirection(showPoints: Boolean) {
        if(designType == DesignType.DEFAULT) {
            val colorYellow = ContextCompat.getColor(context, R.color.buttonYellow)

            findViewById<Button>(R.id.answerButton).setGradient(
                colorYellow,
                true,
                Translation.isRTL(),
                context,
                showPoints = showPoints
            )
        }
    }

    private fun applyDesign(
        info: DesignInfo?,
        resourceBaseURL: String,
        showPoints: Boolean,
        font: Font?
    ) {
        // Without design info nothing changes, so DEFAULT keeps the yellow gradient from
        // setLayoutDirection.
        info ?: return

        if(designType == DesignType.DEFAULT) {
            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.tvAnswerStats), info.character?.textColor)
            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.tvTitle), info.defaultButton?.textColor)
            // Replaces the yellow gradient with one based on the design's button colour.
            info.defaultButton?.backgroundColor?.let {
                findViewById<Button>(R.id.answerButton).setGradient(
                    Color.parseColor(it),
                    true,
                    Translation.isRTL(),
                    context,
                    showPoints = showPoints
                )
            }

            RemoteFontManager.applyFont(
                listOfNotNull(
                    findViewById<TextView>(R.id.tvAnswerStats),
                    findViewById<TextView>(R.id.tvTitle),
                    findViewById<Button>(R.id.answerButton),
                ),
                this,
                info.character?.fontFamily,
                font,
                resourceBaseURL,
                false
            )
        } else if(designType == DesignType.KIDOODLE) {
            // Reads the designInfo field rather than the info parameter; the poll configure
            // assigns that field before calling this method.
            ViewUtils.setBackgroundTintHexColor(findViewById<TextView>(R.id.tvTitle), this.designInfo?.mainSlip?.answerSettings?.buttonColor)
            TextViewUtils.setTextHexColor(findViewById<TextView>(R.id.tvTitle), this.designInfo?.mainSlip?.answerSettings?.textColor)
        }
    }

    /**
     * Registered only by the poll configure when the design is KIDOODLE. It swaps between hover
     * and normal colours and restores full opacity while the row is focused.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if(designType == DesignType.KIDOODLE) {
            findViewById<TextView>(R.id.tvTitle).apply {
                backgroundTintList = ColorStateList.valueOf(Color.parseColor(if (hasFocus) designInfo?.mainSlip?.answerSettings?.buttonColorHover else designInfo?.mainSlip?.answerSettings?.buttonColor))
                setTextColor(Color.parseColor(if (hasFocus) designInfo?.mainSlip?.answerSettings?.textColorHover else designInfo?.mainSlip?.answerSettings?.textColor))
            }

            disableShadow(hasFocus)
        }
    }

    /**
     * Clicks go to whichever element configFocusable makes focusable: the whole view for KIDOODLE,
     * and the inner answerButton otherwise.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        if(designType == DesignType.KIDOODLE) {
            super.setOnClickListener(l)
        } else {
            findViewById<Button>(R.id.answerButton).setOnClickListener(l)
        }
    }

    private fun setupImageSizeMode(imageSize: ImageSize) {
        // Margin tuning applies only to the KIDOODLE layout; other designs keep their layout's
        // margins.
        if (designType != DesignType.KIDOODLE) return

        when(imageSize) {
            ImageSize.LARGE -> setupImageSizeMode(
                liftTopResId = R.dimen.slip_tv_content_lift_top,
                imageVerticalMargin = R.dimen.slip_image_large_vertical_margin,
                contentStartMargin = R.dimen.slip_content_large_start_margin
            )

            ImageSize.MIDDLE -> setupImageSizeMode(
                liftTopResId = R.dimen.slip_tv_no_lift_top,
                imageVerticalMargin = R.dimen.slip_image_middle_vertical_margin,
                contentStartMargin = R.dimen.slip_content_middle_start_margin
            )

            ImageSize.SMALL -> setupImageSizeMode(
                liftTopResId = R.dimen.slip_tv_no_lift_top,
                imageVerticalMargin = R.dimen.slip_image_small_vertical_margin,
                contentStartMargin = R.dimen.slip_content_small_start_margin
            )

            else -> Unit
        }
    }

    /**
     * Applies three dimension resources: a top offset for the content block and the points badge,
     * equal top and bottom margins around the icon, and a start margin for the answer container.
     */
    private fun setupImageSizeMode(
        @DimenRes liftTopResId: Int,
        @DimenRes imageVerticalMargin: Int,
        @DimenRes contentStartMargin: Int
    ) {
        // listOfNotNull skips a layout without cl_answer_poll, but pointsBadge is still required.
        listOfNotNull(
            findViewById<ConstraintLayout>(R.id.cl_answer_poll),
            pointsBadge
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
        findViewById<LinearLayout>(R.id.llAnswerContainer).updateLayoutParams<ViewGroup.MarginLayoutParams> {
            marginStart = resources.getDimensionPixelSize(contentStartMargin)
        }
    }

    // Dims the answer while it is neither focused nor finished
    private fun disableShadow(disableShadow: Boolean) {
        // A true argument means full opacity; false lowers the alpha to 0.55.
        alpha = if(disableShadow) 1f else 0.55f
    }
}
