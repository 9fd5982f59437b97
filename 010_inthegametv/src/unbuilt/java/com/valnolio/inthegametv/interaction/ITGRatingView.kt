/*
 * Shows a rating question as a row of numbered answer buttons, a countdown, the user's points and
 * an average-rating row of star images, and reports the chosen answer through a listener.
 * configure drives the whole setup: it wires the close button, applies translations, layout
 * direction and the remote design, builds one answer view and one star slot per rating value, then
 * either starts the countdown or jumps to the results state, prepares any promotion and starts the
 * icon downloads. A click goes to RatingAnswerListener.didSelectRatingAnswer, and its completion
 * callback updates the local stats, swaps to the results container and redraws the stars. The
 * Picasso callbacks and setStats share didAnswer, completed, downloadingIcons and the three icon
 * bitmaps: stars stay invisible until the downloads settle, and each loader redraws them only once
 * completed is true. A layout must be inflated before configure, because every step looks its
 * views up by id.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.drawable.toDrawable
import androidx.core.view.children
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.DesignType
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.AnswerSettings
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.GeneralSettings
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.network.LogoSettings
import com.valnolio.inthegametv.network.MainSlip
import com.valnolio.inthegametv.network.Promotion
import com.valnolio.inthegametv.network.PromotionType
import com.valnolio.inthegametv.network.QuestionSettings
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.utils.ImageUtils
import com.valnolio.inthegametv.utils.KidoodleSlipExtensions
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.flipIfNeeded
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.setGradient
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

/**
 * Open so subclasses can replace createAnswerView, updateTranslations, setLayoutDirection and
 * initialFocusView, or react through the empty hooks didAnswerRating, didUpdateStats, didShowError
 * and didLoadView.
 */
open class ITGRatingView : LifecycleAwareLinearLayout, ITGInteraction {
    companion object {
        /**
         * Alpha of the answer container: full when idle, half while an answer request is pending
         * (see setIsLoading).
         */
        private const val NORMAL_ALPHA = 1.0f
        private const val LOADING_ALPHA = 0.5f
    }

    /**
     * Gets answer selections and close requests; only the onCompleted callback it is handed moves
     * the view into the answered state.
     */
    internal var listener: RatingAnswerListener? = null

    
    /**
     * Set as soon as a button is clicked, before the listener confirms, so further clicks are
     * ignored; also true when configure receives a parsable previous answer.
     */
    internal var didAnswer: Boolean = false 
    /**
     * True once an answer is confirmed, a previous answer exists or an error is shown; gates the
     * star redraw in the icon loaders and stops the timer's finish from closing the view.
     */
    internal var completed: Boolean = false
    /**
     * Once set by setIsClosing, close no longer notifies the listener and updateInfo ignores
     * server updates.
     */
    internal var isClosing: Boolean = false

    /**
     * Seconds remaining; configure overwrites the default and each timer tick decrements it.
     */
    internal var time: Int = 30
    internal var countDownTimer: CountDownTimer? = null
    /**
     * Looked up on every access, so it needs the inflated layout.
     */
    internal val timerView: View
        get() = findViewById(R.id.timerView)
    /**
     * Kept after configure; its vote totals are changed in place by updateStats and updateInfo.
     */
    internal var rating: Rating? = null 
    override var promotionView: PromotionView? = null
    internal var promotionFlipView: PromotionFlipView? = null
    /**
     * Stays true unless the non-custom constructor inflated the built-in layout.
     */
    internal var isCustom = true

    override var translation: Translation = Translation(context)

    /**
     * Targets are kept in fields because Picasso holds them only weakly; a target with no other
     * reference could be collected before its callback runs.
     */
    private var imageTarget: Target? = null
    private var image2Target: Target? = null
    private var image3Target: Target? = null
    private var backgroundTarget: Target? = null
    /**
     * True only off TV when both a portrait and a landscape background image are configured.
     */
    private var orientatedBackground: Boolean = false
    /**
     * Scaled full, half and empty rating icons; setStats switches to them only when all three are
     * non-null.
     */
    private var icon: Bitmap? = null
    private var halfIcon: Bitmap? = null
    private var emptyIcon: Bitmap? = null
    /**
     * While true, setStats keeps the star images INVISIBLE so default stars do not flash before
     * custom icons arrive.
     */
    internal var downloadingIcons: Boolean = true
    /**
     * Orientation captured at construction; isPortrait() reports this value, not the current one.
     */
    private var loadedPortrait = isPortrait(context)
    private var itgEnvironment: ITGEnvironment? = null

    /**
     * Picks the layout resource, the answer view style and which design branch applyDesign takes.
     */
    private var designType: DesignType = DesignType.DEFAULT // Track design type
    /**
     * Countdown images; an empty list makes displayTime show text instead.
     */
    private var timerSlices: List<Bitmap> = emptyList()

/**
 * Parsed previous answer; null means not answered yet.
 */
private var previousAnswer: Int? = null // Track previous answer

    /**
     * Reads the measured height, so it is 0 before the first layout pass.
     */
    override val slipViewHeight: Int
        get() = findViewById<LinearLayout>(R.id.activityContainer).height

    constructor(context: Context?) : super(context)

    /**
     * With custom false the given design is stored and its layout inflated; with custom true
     * nothing is inflated and the design stays DEFAULT, so a layout must come from elsewhere
     * before configure.
     */
    constructor(context: Context?, custom: Boolean, designType: DesignType) : super(context) {
        this.designType = DesignType.DEFAULT
        this.timerSlices = emptyList()
        if (!custom) {
            this.designType = designType
            loadLayout(designType)
            isCustom = false
        }
    }

    /**
     * The XML constructors inflate nothing and initAttrs is empty; only designType and timerSlices
     * are reset.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.designType = DesignType.DEFAULT
        this.timerSlices = emptyList()
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.designType = DesignType.DEFAULT
        this.timerSlices = emptyList()
        initAttrs(attrs)
    }

    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.designType = DesignType.DEFAULT
        this.timerSlices = emptyList()
        initAttrs(attrs)
    }

/**
 * Inflates into this view with attachToRoot true; KIDOODLE has its own layout, every other design
 * uses the default one.
 */
internal fun loadLayout(designType: DesignType) {
        LayoutInflater.from(context).inflate(
            if (designType == DesignType.KIDOODLE) R.layout.view_rating_kidoodle else R.layout.view_rating, this, true
        )
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

/**
 * Must run once, after the layout exists. Design and translations are applied first, then state is
 * stored, answer views are built, the answered or timed state is chosen, promotions are prepared
 * and the icon downloads start; didLoadView runs last.
 */
internal fun configure(
        rating: Rating,
        previousAnswer: String?,
        time: Int,
        pointsInfo: ITGPointsInfo,
        itgEnvironment: ITGEnvironment,
        designInfo: DesignInfo?,
        font: com.valnolio.inthegametv.network.Font?,
        timerSlices: List<Bitmap>
    ) {
        // The flag handed to close is true only while no answer has been given.
        findViewById<TextView>(R.id.closeButton).setOnClickListener {
            close(!didAnswer)
        }

        updateTranslations()
        setLayoutDirection()
        applyDesign(designInfo, itgEnvironment, font)
        this.itgEnvironment = itgEnvironment

        // The tag is replaced with the configure time in milliseconds.
        tag = System.currentTimeMillis()
        this.time = time
        this.rating = rating
        this.timerSlices = timerSlices

        // Set progress bar and flDeliminator colors from designInfo if provided
        designInfo?.defaultButton?.backgroundColor?.let {
            val color = Color.parseColor(it)
            findViewById<ProgressBar>(R.id.loadingIndicator)?.indeterminateTintList =
                android.content.res.ColorStateList.valueOf(color)
            findViewById<FrameLayout>(R.id.flDeliminator)?.backgroundTintList =
                android.content.res.ColorStateList.valueOf(color)
            findViewById<FrameLayout>(R.id.flDeliminatorEnd)?.backgroundTintList =
                android.content.res.ColorStateList.valueOf(color)
        }


        findViewById<TextView>(R.id.tvTitle).text = rating.description
        (findViewById<View>(R.id.tvQuestion) as TextView).text = rating.description

        // For example "3" becomes 3, while a non-numeric string becomes null and the view behaves
        // as unanswered.
        this.previousAnswer = previousAnswer?.toIntOrNull()
        didAnswer = this.previousAnswer != null

        // The rating's own icon wins; otherwise the full icon from the branch of the current
        // design counts. With none, the built-in star drawables are used.
        val hasImage = !rating.icon.isNullOrBlank() ||
                (designType == DesignType.DEFAULT && !designInfo?.ratingFullIcon.isNullOrBlank()) ||
                (designType == DesignType.KIDOODLE && !designInfo?.mainSlip?.answerSettings?.ratingFullIcon.isNullOrBlank())
        
        // Without a custom image there is nothing to wait for, so stars may show at once.
        downloadingIcons = hasImage

        // Values are added from max down to 1, so the first child is the highest value; with max 5
        // and a previous answer of 3, the views for 3, 2 and 1 are created selected.
        val max = rating.max()
        for (i in max downTo 1) {
            val selected = i <= (this.previousAnswer ?: 0)
            val view = createAnswerView()
            view.configure(selected, false, i, didAnswer, itgEnvironment.resourceBaseURL, designInfo, font)

            // Each answer view is tagged with its numeric value.
            view.tag = i

            view.findViewById<View>(R.id.answerButton).setOnClickListener {
                if (didAnswer) {
                    return@setOnClickListener
                }
                // Set before the request so a second click while loading returns early.
                didAnswer = true

                setIsLoading(true)

                // Everything below runs only when the listener calls back; it records the vote
                // locally, hides the timer, shows points and results, then fires the hook.
                listener?.didSelectRatingAnswer(i, rating.id) {
                    setIsLoading(false)
                    completed = true
                    this.previousAnswer = i
                    updateStats(i)
                    timerView.visibility = GONE
                    findViewById<View>(R.id.user_points).visibility = VISIBLE
                    markDone()
                    setStats()
                    didAnswerRating()
                    // Promotions meant for the start were already scheduled in configure, so only
                    // post-answer promotions are shown here.
                    if (!rating.showPromotionAtStart()) {
                        showPromotionIfNeeded(rating)
                    }
                }
            }

            findViewById<LinearLayout>(R.id.container).addView(view)

            // Width grows with the value off TV: portrait 32+12i dp (5 gives 92, 1 gives 44),
            // landscape 35+10i dp (5 gives 85); TV uses a fixed 118 dp. Weight 1 and the inflated
            // height are kept.
            val viewParams = view.layoutParams
            view.layoutParams = LinearLayout.LayoutParams(
                dpToPixel((if (isTV(context)) 118 else {
                    if (isPortrait(context)) (32 + 12 * i) else (35 + 10 * i)
                }), context),
                viewParams.height, 1f)

            // One star slot per answer value, so the star row has max images; 26 dp in portrait
            // and 20 dp on TV or landscape. setStats fills them later.
            val starParams = dpToPixel((if (isTV(context)) 20 else {
                if (isPortrait(context)) 26 else 20
            }), context)
            val imageView = ImageView(context)
            findViewById<LinearLayout>(R.id.starContainer).addView(imageView)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            imageView.layoutParams = LayoutParams(starParams, starParams)
        }

        // Sets the edge focus targets of the row: the first answer's outer edge points at the
        // answerButton id and the last one leads to the account button, with sides swapped for
        // RTL.
        if (translation.isRTL()) {
            getAnswerViews().firstOrNull()?.findViewById<View>(R.id.answerButton)?.nextFocusRightId = R.id.answerButton
            getAnswerViews().lastOrNull()?.findViewById<View>(R.id.answerButton)?.nextFocusLeftId = R.id.userAreaButton
        } else {
            getAnswerViews().firstOrNull()?.findViewById<View>(R.id.answerButton)?.nextFocusLeftId = R.id.answerButton
            getAnswerViews().lastOrNull()?.findViewById<View>(R.id.answerButton)?.nextFocusRightId = R.id.userAreaButton
        }

        // With a previous answer the countdown never starts and the results state is shown
        // directly.
        if (didAnswer) {
            completed = true
            timerView.visibility = GONE
            findViewById<View>(R.id.user_points).visibility = VISIBLE
            markDone()
            didAnswerRating()
        } else {
            startTimer()
        }

        // Builds the promotion views hidden so showPromotion only has to animate them.
        preparePromotion(rating.promotion, itgEnvironment.resourceBaseURL)

        updatePoints(pointsInfo)
        // A promotion is shown now when it is meant for the start or when the answer already
        // exists.
        if (rating.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(rating)
        }

        // Runs before any icon is loaded; with hasImage the stars stay invisible until a loader
        // clears downloadingIcons.
        setStats() // Initialize stats

        // Resolves the full icon the same way hasImage did: rating icon first, then the
        // design-specific full icon.
        if (hasImage) {
            val picasso = Picasso.get()
            val imageURL = itgEnvironment.prepareImageUrl(
                rating.icon.takeIf { !it.isNullOrBlank() }
                    ?: if (designType == DesignType.KIDOODLE) {
                        designInfo?.mainSlip?.answerSettings?.ratingFullIcon ?: ""
                    } else {
                        designInfo?.ratingFullIcon ?: ""
                    }
            )
            // Picasso delivers on the main thread; the bitmap is capped at 100 px, stored, pushed
            // to every answer view, and only then are the half and empty icons requested.
            imageTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    Log.d(this::class.simpleName, "Did load image")
                    if (bitmap != null) {
                        scaleDown(bitmap, 100f, true)?.let { scaledBitmap ->
                            this@ITGRatingView.icon = scaledBitmap // Assign to member variable
                            (context as? Activity)?.runOnUiThread {
                                findViewById<LinearLayout>(R.id.container).children.forEach {
                                    (it as ITGRatingAnswerView).setImage(scaledBitmap, true)
                                }
                            }
                        }
                        getOtherPhotos(itgEnvironment.resourceBaseURL, designInfo)
                    } else {
                        // A null bitmap ends the wait, and default stars are drawn if the view is
                        // already answered.
                        this@ITGRatingView.downloadingIcons = false
                        if (this@ITGRatingView.completed) this@ITGRatingView.setStats()
                    }
                }

                // On failure the half and empty icons are never requested and setStats keeps the
                // default star drawables.
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    this@ITGRatingView.downloadingIcons = false
                    if (this@ITGRatingView.completed) this@ITGRatingView.setStats()
                    Log.e(
                        this::class.simpleName,
                        "Failed to load image ${e?.localizedMessage ?: e?.message ?: ""}"
                    )
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }

            picasso
                .load(imageURL)
                .into(imageTarget!!)
        } else {
            // Apply default star icon to all ITGRatingAnswerViews if no custom icon
            val defaultStarBitmap: Bitmap? = ContextCompat.getDrawable(context, R.drawable.star_fill)?.toBitmap()
            defaultStarBitmap?.let { bitmap ->
                (context as? Activity)?.runOnUiThread {
                    (findViewById<LinearLayout>(R.id.container)).children.forEach {
                        (it as ITGRatingAnswerView).setImage(bitmap, false) // Pass the default bitmap
                    }
                }
            }
        }

        // Hides the arrow and turns it to match the text direction.
        initArrows()

        didLoadView()
    }
/**
 * Resolves the half and empty icon paths with the same rating-first, design-second order as the
 * full icon.
 */
private fun getOtherPhotos(resourceBaseURL: String, designInfo: DesignInfo?) {
        val halfIconUrl = rating?.halfIcon.takeIf { !it.isNullOrBlank() }
            ?: if (designType == DesignType.KIDOODLE) {
                designInfo?.mainSlip?.answerSettings?.ratingHalfIcon ?: ""
            } else {
                designInfo?.ratingHalfIcon ?: ""
            }
        val emptyIconUrl = rating?.emptyIcon.takeIf { !it.isNullOrBlank() }
            ?: if (designType == DesignType.KIDOODLE) {
                designInfo?.mainSlip?.answerSettings?.ratingEmptyIcon ?: ""
            } else {
                designInfo?.ratingEmptyIcon ?: ""
            }

        // Both paths are needed; if either is missing the custom set can never be complete, so the
        // wait ends and default stars are used.
        if (halfIconUrl.isBlank() || emptyIconUrl.isBlank()) {
            downloadingIcons = false
            if (completed) setStats()
            return
        }

        val picasso = Picasso.get()
        // This URL is built by trimming one trailing slash from the base and appending the path
        // directly, unlike the full icon, which goes through prepareImageUrl.
        val halfURL = resourceBaseURL.removeSuffix("/") + halfIconUrl
        // Each of the two loaders ends in checkIcons, which clears downloadingIcons only once all
        // three bitmaps exist.
        image2Target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                if (bitmap != null) {
                    scaleDown(bitmap, 100f, true)?.let { scaledBitmap ->
                        this@ITGRatingView.halfIcon = scaledBitmap
                    }
                } else {
                    // A null bitmap ends the wait here, yet checkIcons is still called and redraws
                    // nothing unless all icons are present.
                    this@ITGRatingView.downloadingIcons = false
                }
                this@ITGRatingView.checkIcons()
            }

            // A failed half icon ends the wait; stars are redrawn with defaults if already
            // answered.
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                this@ITGRatingView.downloadingIcons = false
                if (this@ITGRatingView.completed) this@ITGRatingView.setStats()
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        }
        picasso
            .load(halfURL)
            .into(image2Target!!)

        val emptyURL = resourceBaseURL.removeSuffix("/") + emptyIconUrl
        image3Target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                if (bitmap != null) {
                    scaleDown(bitmap, 100f, true)?.let { scaledBitmap ->
                        this@ITGRatingView.emptyIcon = scaledBitmap
                    }
                } else {
                    this@ITGRatingView.downloadingIcons = false
                }
                this@ITGRatingView.checkIcons()
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                this@ITGRatingView.downloadingIcons = false
                if (this@ITGRatingView.completed) this@ITGRatingView.setStats()
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        }

        picasso
            .load(emptyURL)
            .into(image3Target!!)
    }

    /**
     * Fits the bitmap inside a square of maxImageSize while keeping its aspect ratio, and never
     * upscales. For 400x200 with 100: ratio = min(0.25, 0.5) = 0.25, giving 100x50; for 80x60 the
     * ratio is 1.25 and the original is returned.
     */
    private fun scaleDown(realImage: Bitmap, maxImageSize: Float, filter: Boolean): Bitmap? {
        val ratio = (maxImageSize / realImage.width).coerceAtMost(maxImageSize / realImage.height)
        if (ratio >= 1) return realImage // No need to scale if smaller or equal

        val width = (ratio * realImage.width).roundToInt()
        val height = (ratio * realImage.height).roundToInt()
        return Bitmap.createScaledBitmap(
            realImage, width,
            height, filter
        )
    }

    /**
     * Ends the wait only when all three custom icons are present; setStats then uses them.
     */
    private fun checkIcons() {
        if (icon != null && halfIcon != null && emptyIcon != null) {
            downloadingIcons = false
            if (completed) {
                setStats() // Internally updates stars
            }
        }
    }

/**
 * Builds answer views in the non-custom form with this view's design type.
 */
open fun createAnswerView(): ITGRatingAnswerView {
        return ITGRatingAnswerView(context, false, designType)
    }

/**
 * The casts throw if a required view is missing; only the menu button and the average label are
 * treated as optional, and the label is set only for the default design.
 */
open fun updateTranslations() {
        (findViewById<View>(R.id.tvError) as TextView).text = translation.translate(Translation.ERROR_CONTENT)
        (findViewById<View>(R.id.tvLevelLabel) as TextView).text = translation.translate(Translation.GENERAL_LEVEL)
        (findViewById<View>(R.id.tvCreditsLabel) as TextView).text = translation.translate(Translation.GENERAL_POINTS)
        (findViewById<View>(R.id.userAreaButton) as Button).text = translation.translate(Translation.GENERAL_ACCOUNT)
        (findViewById<View>(R.id.closeButton) as TextView).text = translation.translate(Translation.GENERAL_CLOSE)
        findViewById<Button>(R.id.menuButton)?.text = translation.translate(Translation.GENERAL_MENU)
        if (designType == DesignType.DEFAULT)
            findViewById<TextView>(R.id.tvAverageLabel)?.text = translation.translate(Translation.RATING_OUT_OF)
    }

/**
 * Applies the direction to this view and the main container; RTL also swaps in the inverted
 * background and pins the edge focus of the container and the close button to themselves.
 */
open fun setLayoutDirection() {
        if (translation.isRTL()) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.activityContainer).background = ContextCompat.getDrawable(
                context,
                R.drawable.inverted_background
            )

            (findViewById<View>(R.id.container) as LinearLayout).nextFocusRightId = R.id.container
            findViewById<View>(R.id.closeButton).nextFocusLeftId = R.id.closeButton
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_LTR
            (findViewById<View>(R.id.container) as LinearLayout).nextFocusLeftId = R.id.container
            findViewById<View>(R.id.closeButton).nextFocusRightId = R.id.closeButton
        }
        // The default design paints the three buttons with the yellow gradient; applyDesign later
        // repaints them when the design supplies a button color.
        if (designType == DesignType.DEFAULT) {
            findViewById<Button>(R.id.userAreaButton).setGradient(
                ContextCompat.getColor(context, R.color.buttonYellow),
                false,
                Translation.isRTL(),
                context
            )
            findViewById<Button>(R.id.menuButton).setGradient(
                ContextCompat.getColor(context, R.color.buttonYellow),
                false,
                Translation.isRTL(),
                context
            )
            findViewById<TextView>(R.id.closeButton).setGradient(
                ContextCompat.getColor(context, R.color.buttonYellow),
                false,
                Translation.isRTL(),
                context
            )
        }
    }

    /**
     * Swaps the answer row for the results container and pins the account button's left focus to
     * itself.
     */
    internal fun markDone() {
        findViewById<View>(R.id.userAreaButton).nextFocusLeftId = R.id.userAreaButton

        findViewById<LinearLayout>(R.id.container).visibility = GONE
        findViewById<LinearLayout>(R.id.answerContainer).visibility = VISIBLE
    }

    /**
     * Always stops the countdown; it may be called more than once, and the listener is told only
     * while not closing.
     */
    fun close(fromButton: Boolean) {
        countDownTimer?.cancel()
        countDownTimer = null

        if (!isClosing) {
            listener?.closeInteractionPrepare(this, fromButton)
        }
    }

    override fun startFocus() {
        initialFocusView.requestFocus()
    }

    /**
     * Focus depends on the answered state at the time it is read.
     */
    override val initialFocusView: View
        get() = initialFocusView(didAnswer)

/**
 * Answered views focus the close button; otherwise the first answer (the highest value) gets
 * focus, or close if no answers exist.
 */
open fun initialFocusView(didAnswer: Boolean): View {
        return if (didAnswer) {
            this.findViewById<TextView>(R.id.closeButton)
        } else {
            getAnswerViews().firstOrNull() ?: this.findViewById<TextView>(R.id.closeButton)
        }
    }

    /**
     * Returns answer views in child order, highest value first.
     */
    private fun getAnswerViews(): List<ITGRatingAnswerView> {
        val container = findViewById<LinearLayout>(R.id.container)
        return container.children.filterIsInstance<ITGRatingAnswerView>().toList()
    }

    /**
     * Counts down in one-second ticks from the configured seconds; maxTime keeps the start value
     * so displayTime can compute elapsed time.
     */
    private fun startTimer() {
        val maxTime = time
        displayTime(maxTime)

        countDownTimer = object : CountDownTimer(time * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                time--
                displayTime(maxTime)
            }

            // At zero the view closes itself with false unless an answer was confirmed or an error
            // shown.
            override fun onFinish() {
                time = 0
                displayTime(maxTime)
                if (!completed) {
                    close(false)
                }
            }
        }.also {
            it.start()
        }
    }

    /**
     * With slices the image is chosen by elapsed fraction: 10 slices, 30 s, 21 s left gives
     * 10*9/30 = 3; at 0 s it gives 10, capped to the last index 9.
     */
    internal fun displayTime(maxTime : Int) {
        if (timerSlices.isNotEmpty()) {
            // Show the external countdown
            findViewById<TextView?>(R.id.timerText)?.visibility = GONE
            findViewById<TextView?>(R.id.timerText2)?.visibility = GONE
            // Calculate which slice to show
            val sliceIndex = (timerSlices.size * (maxTime - time) / maxTime).coerceAtMost(timerSlices.size - 1)
            findViewById<ImageView?>(R.id.ivTimer)?.setImageBitmap(timerSlices.getOrNull(sliceIndex))
        } else {
            // Without slices: 45 s shows "45" plus the seconds label, while 75 s shows the minutes
            // template with 1 and the seconds template with 15.
            val minutes = time / 60
            val seconds = time % 60
            if (minutes == 0) {
                findViewById<TextView>(R.id.timerText).text = seconds.toString()
                findViewById<TextView>(R.id.timerText2).text = translation.translate(Translation.GENERAL_SECONDS)
            } else {
                findViewById<TextView>(R.id.timerText).text = translation.translate(
                    Translation.GENERAL_MINUTES_COMP,
                    mapOf(TranslationKey.NUMBER to minutes.toString())
                )

                findViewById<TextView>(R.id.timerText2).text =
                    translation.translate(
                        Translation.GENERAL_SECONDS_COMP,
                        mapOf(
                            TranslationKey.NUMBER to seconds.toString()
                        )
                    )
            }
        }
    }

    /**
     * Marks the view as closing so close and updateInfo stop acting.
     */
    override fun setIsClosing() {
        isClosing = true
    }

    /**
     * Reports the interaction type, the rating text and the sponsor name when present.
     */
    override val analyticsInfo: AnalyticsInfo?
        get() = AnalyticsInfo(
            "Rating",
            rating?.description,
            rating?.promotion?.sponsor?.name
        )

    /**
     * Empty until configure has stored a rating.
     */
    override val ID: String
        get() = rating?.id ?: ""

    /**
     * Shows the average with one decimal, rounded half up from its decimal text (3.25 shows 3.3),
     * and fills the star row in half steps.
     */
    internal fun setStats() {
        if (rating == null) return
        rating?.let { nonNullRating ->
            val rate = nonNullRating.averageRate ?: 0.0

            val average = BigDecimal(rate.toString()).setScale(1, RoundingMode.HALF_UP).toDouble()
            findViewById<TextView>(R.id.tvAverage).text = average.toString()

            val useIcons = icon != null && halfIcon != null && emptyIcon != null

            // Half-star units of the raw rate: 3.7 gives 7.4, rounded to 7; stars 1 to 3 need 2,
            // 4, 6 and are full, star 4 needs 8 for full but 7 for half so it is half, and star 5
            // is empty.
            val rounded = (rate * 2).roundToInt()
            val container = findViewById<LinearLayout>(R.id.starContainer)
            container.children.forEachIndexed { index, view ->
                if (useIcons) {
                    (view as ImageView).setImageBitmap(
                        if (rounded >= (index + 1) * 2) {
                            icon
                        } else if (rounded >= (index + 1) * 2 - 1) {
                            halfIcon
                        } else emptyIcon
                    )
                } else {
                    (view as ImageView).setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            if (rounded >= (index + 1) * 2) {
                                R.drawable.star_fill
                            } else if (rounded >= (index + 1) * 2 - 1) {
                                R.drawable.star_half
                            } else R.drawable.star_empty
                        )
                    )

                    // Only the built-in drawables are mirrored for RTL, and the mirroring is not
                    // undone in LTR.
                    if (translation.isRTL()) {
                        view.scaleX = -1f
                    }
                }
                // Visibility is reapplied on every call, so stars appear as soon as a redraw
                // happens after the wait ends.
                view.visibility = if (downloadingIcons) INVISIBLE else VISIBLE
            }
            // Hands the rounded average and the vote count to subclasses.
            this@ITGRatingView.rating?.let {
                this@ITGRatingView.didUpdateStats(average, it.totalPeople)
            }
        }
    }

    /**
     * Adds the user's vote locally: 4 voters with 14 points and an answer of 5 become 5 voters, 19
     * points and an average of 3.8.
     */
    internal fun updateStats(answer: Int) {
        rating?.let { nonNullRating ->
            nonNullRating.totalPeople++
            nonNullRating.totalPoints += answer
            nonNullRating.averageRate = nonNullRating.totalPoints.toDouble() / nonNullRating.totalPeople
        }
    }

    /**
     * Server data is taken only if it has more voters than the local copy, so a server count of 4
     * never overwrites the local 5 that includes the user's own vote.
     */
    internal fun updateInfo(rating: Rating) {
        if (isClosing || rating.totalPeople <= (this@ITGRatingView.rating?.totalPeople ?: 0)) return // Don't update if no new votes
        this.rating?.totalPeople = rating.totalPeople
        this.rating?.totalPoints = rating.totalPoints
        this.rating?.averageRate = rating.averageRate
        // Stars are redrawn only after an answer; before that the stats stay hidden anyway.
        if (didAnswer) {
            setStats() // setStats updates stars
        }
    }

    /**
     * The pattern groups thousands and keeps at most one decimal, so 12345.67 shows 12,345.7 and
     * 1000.0 shows 1,000 using the default locale's symbols.
     */
    override fun updatePoints(info: ITGPointsInfo) {
        val formatter = DecimalFormat("#,##0.#")

        val credits = formatter.format(info.creditPoints)
        val exPoints = formatter.format(info.exPoints)
        findViewById<TextView?>(R.id.tvCredits)?.text = credits
        findViewById<TextView?>(R.id.tvExPoints)?.text = exPoints
        findViewById<TextView?>(R.id.tvLevel)?.text = info.level.toString()
    }

    open fun didAnswerRating() {
    }

    open fun didUpdateStats(average: Double, totalVotes: Int) {
    }

    /**
     * Setting completed keeps the timer from closing the view; the question and any flip promotion
     * are hidden, the error shows and focus moves to close.
     */
    internal fun showError(repeatedAnswer: Boolean) {
        completed = true
        findViewById<ImageView?>(R.id.logo_itg)?.visibility = GONE
        findViewById<ImageView?>(R.id.errorIcon)?.visibility = VISIBLE
        (findViewById<View>(R.id.closeButton) as TextView).requestFocus()
        findViewById<LinearLayout?>(R.id.flipContainer)?.visibility = GONE
        findViewById<LinearLayout>(R.id.questionContainer).visibility = GONE
        findViewById<LinearLayout>(R.id.errorContainer).visibility = VISIBLE
        didShowError(repeatedAnswer)
    }

    open fun didShowError(repeatedAnswer: Boolean) {
    }

    /**
     * Waits promotion.delay milliseconds on a new non-daemon Timer thread, then hops to the UI
     * thread; with a non-Activity context nothing is shown.
     */
    internal fun showPromotionIfNeeded(rating: Rating) {
        val promotion = rating.promotion ?: return

        val timer = Timer("delay", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                (context as? Activity)?.runOnUiThread { showPromotion(promotion) }
            }

        }, promotion.delay)
    }

    /**
     * Needs a non-empty smart TV image. DISPLAY views go hidden to the top of the main container;
     * FLIP views go to the top of the flip container.
     */
    private fun preparePromotion(promotion: Promotion?, resourceBaseURL: String) {
        if (promotion == null) return
        if (promotion.smart_tv_img.isNullOrEmpty()) return

        if (promotion.promotionType == PromotionType.DISPLAY) {
            PromotionView(context).also {
                it.configure(promotion, resourceBaseURL)
                it.visibility = GONE
                findViewById<LinearLayout>(R.id.mainContainer).addView(it, 0)
                promotionView = it
            }

        } else if (promotion.promotionType == PromotionType.FLIP) {
            PromotionFlipView(context).also { view ->
                view.configure(promotion, resourceBaseURL)
                findViewById<LinearLayout>(R.id.flipContainer).addView(view, 0)
                promotionFlipView = view
            }
        }
    }

    /**
     * Repeats the image check; DISPLAY only animates in, while FLIP also fades in its container
     * and, on API 26 and later, makes the answer buttons unfocusable.
     */
    internal fun showPromotion(promotion: Promotion?) {
        if (promotion == null) return
        if (promotion.smart_tv_img.isNullOrEmpty()) return

        if (promotion.promotionType == PromotionType.DISPLAY) {
            promotionView?.adjustAndAnimateIn()
        } else if (promotion.promotionType == PromotionType.FLIP) {
            promotionFlipView ?: return
            findViewById<LinearLayout?>(R.id.flipContainer)?.visibility = VISIBLE
            AnimationUtils.loadAnimation(context, R.anim.fade_in).also { hyperspaceJumpAnimation ->
                findViewById<LinearLayout>(R.id.flipContainer).animation = hyperspaceJumpAnimation
                findViewById<LinearLayout?>(R.id.flipContainer)?.startAnimation(
                    hyperspaceJumpAnimation
                )
            }
            promotionFlipView?.adjustAndAnimateIn()
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){

                (findViewById<View>(R.id.container) as LinearLayout).children.forEach {
                    (it as ITGRatingAnswerView).findViewById<View>(R.id.answerButton).isFocusable = false
                }
            }
        }
    }

    /**
     * Gathers the text views present in the current layout, dropping missing ones, and hands them
     * to the matching design branch; a null design leaves the layout's own look.
     */
    private fun applyDesign(
        info: DesignInfo?,
        itgEnvironment: ITGEnvironment,
        font: com.valnolio.inthegametv.network.Font?,
    ) {
        info ?: return
        val textViews = listOfNotNull(*arrayOf(findViewById<TextView?>(R.id.tvTitle),
            findViewById<TextView?>(R.id.closeButton),
            findViewById<TextView?>(R.id.userAreaButton),
            findViewById<TextView?>(R.id.timerText),
            findViewById<TextView?>(R.id.timerText2),
            findViewById<TextView?>(R.id.tvLevelLabel),
            findViewById<TextView?>(R.id.tvCreditsLabel),
            findViewById<TextView?>(R.id.tvLevel),
            findViewById<TextView?>(R.id.tvCredits),
            findViewById<TextView?>(R.id.tvAverage),
            findViewById<TextView?>(R.id.tvAverageLabel),
            findViewById<TextView?>(R.id.itg_bottom_btn_center),
            findViewById<TextView?>(R.id.tvExPoints),
            findViewById<TextView?>(R.id.menuButton)
        ))
        if (designType == DesignType.DEFAULT)
            applyDefaultDesign(info, font, itgEnvironment, textViews)
        else
            applyKidoodleDesign(info, font, itgEnvironment, textViews)
    }

    /**
     * Chooses and loads the background, then text colors, button gradients, the logo and the
     * remote font.
     */
    private fun applyDefaultDesign(
        info: DesignInfo?,
        font: com.valnolio.inthegametv.network.Font?,
        itgEnvironment: ITGEnvironment,
        textViews: List<TextView>
    ) {
        info ?: return
        // Background choice off TV: a portrait image in portrait, else the landscape image (also
        // in portrait when no portrait image exists); on TV or without mobile images it is the
        // general one.
        orientatedBackground = !isTV(context) && !info.backgroundImageMobilePortrait.isNullOrBlank() && !info.backgroundImageMobileLandscape.isNullOrBlank()
        val backgroundPath =
            if (!isTV(context) && isPortrait(context) && !info.backgroundImageMobilePortrait.isNullOrBlank()) {
                info.backgroundImageMobilePortrait
            } else if (!isTV(context) && !info.backgroundImageMobileLandscape.isNullOrBlank()) {
                info.backgroundImageMobileLandscape
            } else info.backgroundImage
        if (!backgroundPath.isNullOrBlank()) {
            // Black is shown until the image arrives; a failed load leaves it black.
            findViewById<LinearLayout>(R.id.activityContainer).setBackground(null)
            findViewById<LinearLayout>(R.id.activityContainer).setBackgroundColor(Color.parseColor("#000000"))
            val url = itgEnvironment.prepareImageUrl(backgroundPath)
            val picasso = Picasso.get()
            backgroundTarget = object : Target {
                // The bitmap is mirrored if needed and set on the UI thread, then the target
                // reference is dropped.
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    (context as? Activity)?.runOnUiThread {
                        bitmap?.let {
                            findViewById<LinearLayout>(R.id.activityContainer).background =
                                flipIfNeeded(bitmap).toDrawable(resources)
                        }
                        backgroundTarget = null
                    }
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            }

            picasso
                .load(url)
                .into(backgroundTarget!!)
        }
        // The character text color is applied to every collected text view.
        info.character?.textColor?.takeIf { it.isNotBlank() }?.let {
            val color = Color.parseColor(it)
            textViews.forEach { tv ->
                tv.setTextColor(color)
            }
        }
        // A design button color replaces the yellow gradient from setLayoutDirection, since
        // configure runs setLayoutDirection first.
        info.defaultButton?.backgroundColor?.takeIf { it.isNotBlank() }?.let {
            val color = Color.parseColor(it)
            listOf(
                (findViewById<View>(R.id.userAreaButton) as View),
                findViewById<View>(R.id.menuButton),
                findViewById<View>(R.id.closeButton),
            ).forEach { view ->
                view.setGradient(
                    color,
                    false,
                    Translation.isRTL(),
                    context
                )
            }
        }

        info.logoImage?.takeIf { it.isNotBlank() }?.let {
            findViewById<ImageView?>(R.id.logo_itg)?.let {_ ->
                val logoUrl = itgEnvironment
                    .prepareImageUrl(info.logoImage)

                Picasso.get()
                    .load(logoUrl)
                    .into((findViewById<View>(R.id.logo_itg) as ImageView))
            }
        }
        // Applies the design font family to the collected text views, resolving remote files
        // against the resource base URL.
        RemoteFontManager.applyFont(
            textViews,
            this,
            info.character?.fontFamily,
            font,
            itgEnvironment.resourceBaseURL
        )
    }

    private fun applyKidoodleDesign(
        info: DesignInfo?,
        font: com.valnolio.inthegametv.network.Font?,
        itgEnvironment: ITGEnvironment,
        textViews: List<TextView>
    ) {
        // Borders are set even with a null design (transparent, no padding); the rest returns
        // early when info is null.
        setupBorders(showBorder = info?.mainSlip?.generalSettings?.showBorder ?: false, info?.mainSlip?.generalSettings)
        updateViewWeights(info ?: return)
        info.mainSlip?.let { setupSections(it, itgEnvironment) }

        // Set text color dynamically
        info.mainSlip?.answerSettings?.textColor?.let { color ->
            val parsedColor = Color.parseColor(color)
            findViewById<TextView>(R.id.tvAverageLabel)?.setTextColor(parsedColor)
            findViewById<TextView>(R.id.tvAverage)?.setTextColor(parsedColor)
        }
        // Add timer configuration
        info.mainSlip?.let { mainSlip ->
            mainSlip.timerSettings?.let { timerSettings ->
                KidoodleSlipExtensions.setupTimer(
                    this,
                    timerSettings,
                    mainSlip.generalSettings?.showBorder ?: false,
                    itgEnvironment
                )
            }
        }
    }

    /**
     * Missing visibility flags default to shown; each visible section is then styled from its own
     * settings when present.
     */
    private fun setupSections(mainSlip: MainSlip, itgEnvironment: ITGEnvironment) {
        val showLogo = mainSlip.generalSettings?.logoSettingsShow ?: true
        val showQuestion = mainSlip.generalSettings?.questionSettingsShow ?: true
        val showAnswer = mainSlip.generalSettings?.answerSettingsShow ?: true
        val showTimer = mainSlip.generalSettings?.timerSettingsShow ?: true

        // Set visibility of each section
        findViewById<LinearLayout>(R.id.ll_logo_container).visibility = if (showLogo) VISIBLE else GONE
        findViewById<LinearLayout>(R.id.llQuestionContainer).visibility = if (showQuestion) VISIBLE else GONE
        findViewById<FrameLayout>(R.id.flAnswerLayout).visibility = if (showAnswer) VISIBLE else GONE
        findViewById<FrameLayout>(R.id.flExtraInfo).visibility = if (showTimer) VISIBLE else GONE

        if (showLogo) {
            mainSlip.logoSettings?.let { setupLogoSection(it, itgEnvironment) }
        }
        if (showQuestion) {
            mainSlip.questionSetings?.let { setupQuestionSection(it, itgEnvironment) }
        }
        if (showAnswer) {
            mainSlip.answerSettings?.let { setupAnswerSection(it, itgEnvironment) }
        }
    }

    /**
     * Only an explicit false selects the color; a null flag falls through to the image branch.
     */
    private fun setupLogoSection(logoSettings: LogoSettings, itgEnvironment: ITGEnvironment) {
        // Set background
        if (logoSettings.showBackgroundImage == false) {
            findViewById<LinearLayout>(R.id.ll_logo_container).setBackgroundColor(Color.parseColor(logoSettings.backgroundColor))
        } else if (!logoSettings.backgroundImage.isNullOrEmpty()) {
            ImageUtils.setBackgroundImage(findViewById<LinearLayout>(R.id.ll_logo_container), logoSettings.backgroundImage, itgEnvironment)
        }

        // Set logo image
        logoSettings.logoImage?.takeIf { it.isNotBlank() }?.let {
            findViewById<ImageView?>(R.id.logo_itg)?.let {
                val logoUrl = itgEnvironment.prepareImageUrl(logoSettings.logoImage)
                // Cleared first so the layout's logo is not shown while the new one loads.
                findViewById<ImageView?>(R.id.logo_itg)?.setImageDrawable(null)  // Clear any existing image
                Picasso.get()
                    .load(logoUrl)
                    .into(findViewById<ImageView>(R.id.logo_itg))
            }
        }
    }

    /**
     * The question and title share the configured text color.
     */
    private fun setupQuestionSection(questionSettings: QuestionSettings, itgEnvironment: ITGEnvironment) {
        // Set background
        if (questionSettings.showBackgroundImage == false) {
            findViewById<LinearLayout>(R.id.llQuestionContainer).setBackgroundColor(Color.parseColor(questionSettings.backgroundColor))
        } else if (!questionSettings.backgroundImage.isNullOrEmpty()) {
            ImageUtils.setBackgroundImage(findViewById<LinearLayout>(R.id.llQuestionContainer), questionSettings.backgroundImage, itgEnvironment)
        }

        // Set question text color
        val textColor = Color.parseColor(questionSettings.textColor)
        findViewById<TextView>(R.id.tvQuestion).setTextColor(textColor)
        findViewById<TextView>(R.id.tvTitle).setTextColor(textColor)
    }

    /**
     * Same rule as the logo: an explicit false uses the color, anything else uses the image when
     * set.
     */
    private fun setupAnswerSection(answerSettings: AnswerSettings, itgEnvironment: ITGEnvironment) {
        // Set background
        if (answerSettings.showBackgroundImage == false) {
            findViewById<FrameLayout>(R.id.flAnswerLayout).setBackgroundColor(Color.parseColor(answerSettings.backgroundColor))
        } else if (!answerSettings.backgroundImage.isNullOrEmpty()) {
            ImageUtils.setBackgroundImage(findViewById<FrameLayout>(R.id.flAnswerLayout), answerSettings.backgroundImage, itgEnvironment)
        }

    }

    /**
     * With borders on, the default color is #262626 and the container gets 4 dp of top and bottom
     * padding; with them off everything is transparent and zero.
     */
    private fun setupBorders(showBorder: Boolean, generalSettings: GeneralSettings?) {
        val borderColor = if (showBorder)
            Color.parseColor(generalSettings?.borderColor ?: "#262626")
        else
            Color.TRANSPARENT
        findViewById<LinearLayout>(R.id.activityContainer)?.setBackgroundColor(borderColor)

        // Set padding for activityContainer
        val verticalPadding = if (showBorder) dpToPixel(4, context) else 0
        findViewById<LinearLayout>(R.id.activityContainer)?.apply {
            setPadding(paddingLeft, verticalPadding, paddingRight, verticalPadding)
        }

        // List of views to apply margins horizontally
        val viewsToApplyMargin = listOfNotNull(
            findViewById<FrameLayout>(R.id.flAnswerLayout),
            findViewById<LinearLayout>(R.id.llQuestionContainer),
            findViewById<ViewGroup>(R.id.llExtraContainer),
            findViewById<LinearLayout>(R.id.ll_logo_container)
        )

        // This view's left padding is copied to the container's trailing side: its right in RTL,
        // its left otherwise.
        if (translation.isRTL()) {
            findViewById<LinearLayout>(R.id.activityContainer).setPadding(findViewById<LinearLayout>(R.id.activityContainer).paddingLeft, findViewById<LinearLayout>(R.id.activityContainer).paddingTop, paddingLeft, findViewById<LinearLayout>(R.id.activityContainer).paddingBottom)
        } else {
            findViewById<LinearLayout>(R.id.activityContainer).setPadding(paddingLeft, findViewById<LinearLayout>(R.id.activityContainer).paddingTop, findViewById<LinearLayout>(R.id.activityContainer).paddingRight, findViewById<LinearLayout>(R.id.activityContainer).paddingBottom)
        }

        // Apply horizontal margins to each view
        viewsToApplyMargin.forEach { view ->
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.marginStart = verticalPadding
            view.layoutParams = layoutParams
        }
    }

    /**
     * Percent values become LinearLayout weights as they are, so sibling sections split space in
     * their ratio; a missing value keeps the layout's weight.
     */
    private fun updateViewWeights(info: DesignInfo) {
        info.mainSlip?.generalSettings?.logoSettingsWidthPercent?.let { percent ->
            findViewById<LinearLayout?>(R.id.ll_logo_container)?.let { view ->
                val layoutParams = view.layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = percent.toFloat()
                view.layoutParams = layoutParams
            }
        }
        info.mainSlip?.generalSettings?.questionSettingsWidthPercent?.let { percent ->
            findViewById<LinearLayout?>(R.id.llQuestionContainer)?.let { view ->
                val layoutParams = view.layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = percent.toFloat()
                view.layoutParams = layoutParams
            }
        }
        info.mainSlip?.generalSettings?.answerSettingsWidthPercent?.let { percent ->
            findViewById<FrameLayout?>(R.id.flAnswerLayout)?.let { view ->
                val layoutParams = view.layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = percent.toFloat()
                view.layoutParams = layoutParams
            }
        }
        info.mainSlip?.generalSettings?.contentContainerWeightSum?.let { percent ->
            findViewById<FrameLayout?>(R.id.flContentContainer)?.let { view ->
                val layoutParams = view.layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = percent.toFloat()
                view.layoutParams = layoutParams
            }
        }
        info.mainSlip?.generalSettings?.timerSettingsWidthPercent?.let { percent ->
            findViewById<FrameLayout?>(R.id.flExtraInfo)?.let { view ->
                val layoutParams = view.layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = percent.toFloat()
                view.layoutParams = layoutParams
            }
        }
        // Layout is requested after all weights are set so the new sizes take effect.
        findViewById<LinearLayout?>(R.id.ll_logo_container)?.requestLayout()
        findViewById<FrameLayout?>(R.id.flExtraInfo)?.requestLayout()
        findViewById<FrameLayout?>(R.id.flAnswerLayout)?.requestLayout()
        findViewById<LinearLayout?>(R.id.llQuestionContainer)?.requestLayout()
        findViewById<FrameLayout?>(R.id.flContentContainer)?.requestLayout()
    }

    /**
     * Shows the spinner and dims the answer row while a request is pending.
     */
    internal fun setIsLoading(isLoading: Boolean) {
        findViewById<ProgressBar?>(R.id.loadingIndicator)?.visibility =
            if (isLoading) VISIBLE else GONE
        findViewById<LinearLayout?>(R.id.container)?.alpha =
            if (isLoading) LOADING_ALPHA else NORMAL_ALPHA
    }

    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    /**
     * Delegates to the ITGInteraction default implementation.
     */
    override fun marginBottomForSidebar(): Int {
        return super<ITGInteraction>.marginBottomForSidebar()
    }

    private fun initArrows() {
        findViewById<FrameLayout?>(R.id.flArrow)?.visibility = GONE
        findViewById<ImageView?>(R.id.ivArrow)?.rotation = if (translation.isRTL()) {
            -90f
        } else {
            90f
        }
    }

    open fun didLoadView() {
    }

    /**
     * The onCompleted callback runs view updates, so it must be called on the UI thread; if it is
     * never called the row stays dimmed and locked.
     */
    interface RatingAnswerListener {
        fun didSelectRatingAnswer(answer: Int, ratingID: String, onCompleted: () -> Unit)
        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
    }
}
