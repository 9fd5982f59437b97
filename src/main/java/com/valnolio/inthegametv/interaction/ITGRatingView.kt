/*
 * Shows a rating question as a row of answer buttons, a countdown, and an average-score row of
 * star images, and reports the viewer's choice to a listener. configure drives the setup in order:
 * it applies translations, layout direction and theming (default or Kidoodle), builds one answer
 * button and one star image per rating step, and then either starts the countdown or, when a
 * previous answer parses, goes straight to the answered state. The Picasso callbacks fill the
 * icon, halfIcon and emptyIcon bitmaps and clear downloadingIcons, and setStats reads all of them
 * to pick downloaded or bundled star images and to decide whether stars are visible. Vote totals
 * live in the shared Rating object, which updateStats changes locally and updateInfo replaces with
 * larger server counts. Promotions are built during configure and revealed later on a timer.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.children

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.DesignType
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.AnswerSettings
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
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

import kotlinx.android.synthetic.main.view_rating.view.*

open class ITGRatingView : LifecycleAwareLinearLayout, ITGInteraction {

    // Receives answer selections and close requests. If it is null, a tap still locks the answers
    // and dims the row, but nothing is reported.
    internal var listener: RatingAnswerListener? = null
    // Becomes true when a previous answer parses as an integer or on the first tap. Once it is
    // true, later taps are ignored, and the close button reports fromButton as false.
    internal var didAnswer = false
    // Set on the already-answered path and by showError. The countdown's onFinish only closes
    // while this is false, and the icon callbacks only redraw the stars when it is true.
    internal var completed = false
    // Once it is set through setIsClosing, close stops notifying the listener and updateInfo
    // ignores fresh data.
    internal var isClosing = false
    // Seconds left on the countdown. onTick lowers it by one, onFinish sets it to 0, and
    // displayTime reads it.
    internal var time: Int = 30
    internal var countDownTimer: CountDownTimer? = null
    // Shared model for the stats row. updateStats and updateInfo change its totals in place.
    internal var rating: Rating? = null
    override var promotionView: PromotionView? = null
    internal var promotionFlipView: PromotionFlipView? = null
    internal var isCustom = true
    override var translation: Translation = Translation(context)
    // Picasso keeps only weak references to Target objects, so these fields keep the callbacks
    // reachable until the images arrive.
    private var imageTarget: Target? = null
    private var image2Target: Target? = null
    private var image3Target: Target? = null
    private var backgroundTarget: Target? = null
    private var orientatedBackground = false
    // Full, half and empty star bitmaps, each reduced to at most 100 px per side. setStats uses
    // downloaded images only when all three are non-null.
    private var icon: Bitmap? = null
    private var halfIcon: Bitmap? = null
    private var emptyIcon: Bitmap? = null
    // Stays true while the star icons are downloading. setStats keeps every star INVISIBLE until
    // it turns false.
    internal var downloadingIcons = true
    // Orientation captured at construction. isPortrait() returns this value, so a later rotation
    // does not change its answer.
    private var loadedPortrait: Boolean = false
    private var itgEnvironment: ITGEnvironment? = null
    // Selects the Kidoodle or default layout and design path. Only the constructor called with
    // custom == false sets anything other than DEFAULT.
    private var designType = DesignType.DEFAULT
    // Frames for a graphical countdown. When the list is empty, displayTime writes the time as
    // text instead.
    private var timerSlices: List<Bitmap> = emptyList()
    private var previousAnswer: Int? = null

    // Looked up again on every access rather than cached.
    internal val timerView: View
        get() = findViewById(R.id.timerView)

    // Reports activityContainer's measured height, which stays 0 until layout has run.
    override val slipViewHeight: Int get() {
        return activityContainer.height
    }

    // Inflates nothing. Only the (context, custom, designType) constructor calls loadLayout, and
    // configure reads child views, so they must exist before configure is called.
    constructor(context: Context?) : super(context) {
        loadedPortrait = this.context.isPortrait()
        designType = DesignType.DEFAULT
        timerSlices = emptyList()
    }

    // With custom true, nothing is inflated, designType stays DEFAULT and isCustom stays true.
    // With custom false, the given design type is stored and its layout is inflated into this
    // view.
    constructor(context: Context?, custom: Boolean, designType: DesignType) : super(context) {
        loadedPortrait = this.context.isPortrait()
        this.designType = DesignType.DEFAULT
        timerSlices = emptyList()
        if (!custom) {
            this.designType = designType
            loadLayout(designType)
            isCustom = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadedPortrait = this.context.isPortrait()
        designType = DesignType.DEFAULT
        timerSlices = emptyList()
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        loadedPortrait = this.context.isPortrait()
        designType = DesignType.DEFAULT
        timerSlices = emptyList()
        initAttrs(attrs)
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        loadedPortrait = this.context.isPortrait()
        designType = DesignType.DEFAULT
        timerSlices = emptyList()
        initAttrs(attrs)
    }

    // Inflates the Kidoodle layout for KIDOODLE and view_rating for every other type, attaching
    // the result directly to this view.
    internal fun loadLayout(designType: DesignType) {
        LayoutInflater.from(context)
            .inflate(if(designType == DesignType.KIDOODLE) R.layout.view_rating_kidoodle else R.layout.view_rating, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {}

    internal fun configure(
        rating: Rating,
        previousAnswer: String?,
        time: Int,
        pointsInfo: ITGPointsInfo,
        itgEnvironment: ITGEnvironment,
        designInfo: DesignInfo?,
        font: Font?,
        timerSlices: List<Bitmap>
    ) {
        // The close button passes !didAnswer, so closing before answering reports fromButton as
        // true and closing afterwards reports false.
        closeButton.setOnClickListener {
            close(!didAnswer)
        }
        updateTranslations()
        setLayoutDirection()
        applyDesign(designInfo, itgEnvironment, font)
        this.itgEnvironment = itgEnvironment
        // The view's own tag holds the configuration time in milliseconds, while each answer view
        // later gets its rating value as its tag.
        tag = System.currentTimeMillis()
        this.time = time
        this.rating = rating
        this.timerSlices = timerSlices

        // The default button colour also tints the loading spinner and both dividers.
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, including
        // a blank one.
        designInfo?.defaultButton?.backgroundColor?.let { color ->
            val parsedColor = Color.parseColor(color)

            loadingIndicator?.let { indicator ->
                indicator.indeterminateTintList = ColorStateList.valueOf(parsedColor)
            }

            flDeliminator?.let { deliminator ->
                deliminator.backgroundTintList = ColorStateList.valueOf(parsedColor)
            }

            flDeliminatorEnd?.let { deliminatorEnd ->
                deliminatorEnd.backgroundTintList = ColorStateList.valueOf(parsedColor)
            }
        }

        tvTitle.text = rating.description
        tvQuestion.text = rating.description
        // A previous answer of "4" becomes 4 and marks the view as answered. A null or non-numeric
        // string gives null, and the view starts unanswered with the countdown.
        val valueAnswer = previousAnswer?.toIntOrNull()
        this.previousAnswer = valueAnswer
        didAnswer = valueAnswer != null
        // && binds tighter than ||. The rating's own icon counts first, then the full icon
        // configured for the current design type.
        val hasIcon = rating.icon.isNotBlank() || designType == DesignType.DEFAULT && designInfo?.ratingFullIcon.isNullOrBlank().not() || designType == DesignType.KIDOODLE && designInfo?.mainSlip?.answerSettings?.ratingFullIcon.isNullOrBlank().not()
        // With no icon to fetch, the flag is false from the start, so the stars become visible on
        // the first setStats call.
        downloadingIcons = hasIcon
        // The loop runs from the maximum down to 1, so the first child has the highest value; a
        // maximum of 5 adds answer views 5, 4, 3, 2, 1. With a previous answer of 3, views 3, 2
        // and 1 show as selected. Each pass also adds one star image, so starContainer ends up
        // with as many stars as there are answers.
        for (i in rating.max() downTo 1) {
            this.createAnswerView().let {
                it.configure(
                    showSelected = (valueAnswer ?: 0) >= i,
                    showNumber = false,
                    number = i,
                    didAnswer = didAnswer,
                    resourceBaseURL = itgEnvironment.resourceBaseURL,
                    designInfo = designInfo,
                    font = font
                )
                it.tag = i
                it.findViewById<ImageButton>(R.id.answerButton).setOnClickListener {
                    // didAnswer is set before the listener call, so a second tap while the first
                    // is still being submitted is ignored.
                    if (didAnswer) {
                        return@setOnClickListener
                    }
                    didAnswer = true
                    // Shows the spinner and drops the answer row to LOADING_ALPHA while the
                    // listener handles the answer.
                    setIsLoading(true)
                    listener?.didSelectRatingAnswer(
                        answer = i,
                        ratingID = rating.id,
                        onCompleted = ITGRatingViewCompletion(this@ITGRatingView, i, rating)
                    )

                }
                container.addView(it)
                val params = it.layoutParams
                // Width in dp before dpToPixel. TV always uses 118. Portrait uses 12*i+32, so 5
                // gives 92 and 1 gives 44. Landscape uses 10*i+35, so 5 gives 85 and 1 gives 45.
                // The view is added first so that its inflated layoutParams, whose height is kept,
                // already exist.
                val dp = if (isTV(context)) 118 else if (context.isPortrait()) 12 * i + 32 else 10 * i + 35
                it.layoutParams = LinearLayout.LayoutParams(dpToPixel(dp, context), params.height, 1f)
            }

            // Star size in dp: 26 in portrait on non-TV devices, and 20 otherwise.
            val dimen = if (isTV(context)) 20 else if (context.isPortrait()) 26 else 20
            val imageSize = dpToPixel(dimen, context)
            ImageView(context).also {
                starContainer.addView(it)
                it.scaleType = ImageView.ScaleType.FIT_XY
                it.layoutParams = LinearLayout.LayoutParams(imageSize, imageSize)
            }
        }
        // The edge answer buttons point focus at themselves on the outer side, so focus cannot
        // leave the row there. On the inner side, the last button hands focus to userAreaButton.
        // RTL mirrors which side is which.
        if (translation.isRTL()) {
            answerViews.firstOrNull()?.findViewById<ImageButton>(R.id.answerButton)
                ?.setNextFocusRightId(R.id.answerButton)
            answerViews.lastOrNull()?.findViewById<ImageButton>(R.id.answerButton)
                ?.setNextFocusLeftId(R.id.userAreaButton)
        } else {
            answerViews.firstOrNull()?.findViewById<ImageButton>(R.id.answerButton)
                ?.setNextFocusLeftId(R.id.answerButton)
            answerViews.lastOrNull()?.findViewById<ImageButton>(R.id.answerButton)
                ?.setNextFocusRightId(R.id.userAreaButton)
        }

        // Already answered: no countdown runs, points are shown, markDone swaps the buttons for
        // answerContainer, and the subclass hook runs.
        if (didAnswer) {
            completed = true
            timerView.visibility = GONE
            user_points.visibility = VISIBLE
            markDone()
            didAnswerRating()
        } else {
            startTimer()
        }
        // The promotion views are built here, before showPromotionIfNeeded schedules their reveal,
        // so they exist when the delayed runnable runs.
        preparePromotion(rating.promotion, itgEnvironment.resourceBaseURL)
        updatePoints(pointsInfo)
        if (rating.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(rating)
        }

        // First draw of the stats. If icons are still downloading, the stars are laid out with
        // bundled drawables but stay INVISIBLE.
        setStats()
        if (hasIcon) {
            // Path precedence matches hasIcon: the rating's icon first, then the design's full
            // icon, falling back to an empty string.
            val path = when {
                rating.icon.isNotBlank() -> rating.icon
                designType == DesignType.KIDOODLE -> designInfo?.mainSlip?.answerSettings?.ratingFullIcon ?: ""
                else -> designInfo?.ratingFullIcon ?: ""
            }
            val url = itgEnvironment.prepareImageUrl(path)
            imageTarget = object : Target {
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    // On failure, the stars stop waiting for icons and are redrawn with bundled
                    // drawables, but only if the view has already completed.
                    this@ITGRatingView.downloadingIcons = false
                    if (completed) setStats()
                    Log.e(this::class.simpleName, "Failed to load image ${e?.localizedMessage ?: e?.message.orEmpty()}")
                }
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    Log.d(this::class.simpleName, "Did load image")
                    if (bitmap != null) {
                        // The scaled bitmap goes to every answer view on the UI thread. Every
                        // child of container is cast to ITGRatingAnswerView, so the container must
                        // hold nothing else.
                        scaleDown(bitmap, 100f, true)?.let { scaled ->
                            icon = scaled
                            (context as? Activity)?.runOnUiThread {
                                container.children.forEach {
                                    (it as ITGRatingAnswerView).setImage(scaled, true)
                                }
                            }
                        }
                        // Half and empty icons are fetched only after the full icon arrives, so
                        // all three downloads are chained off this callback.
                        getOtherPhotos(itgEnvironment.resourceBaseURL, designInfo)
                    } else {
                        this@ITGRatingView.downloadingIcons = false
                    }
                }
            }
            Picasso.get()
                .load(url)
                .into(imageTarget!!)
        } else {
            // No remote icon: the bundled star_fill is used for every answer button, and
            // downloadingIcons is already false.
            ContextCompat.getDrawable(context, R.drawable.star_fill)?.toBitmap()?.let { bitmap ->
                (context as? Activity)?.runOnUiThread {
                    container.children.forEach {
                        (it as ITGRatingAnswerView).setImage(bitmap, false)
                    }
                }
            }
        }


        // Hides the arrow frame and points the arrow image by reading direction.
        initArrows()
        didLoadView()
    }

    // Resolves the half and empty icon paths with the same precedence as the full icon. Each URL
    // is the resource base with any trailing "/" removed plus the path, so the path must supply
    // its own leading separator.
    private fun getOtherPhotos(resourceBaseURL: String, designInfo: DesignInfo?) {
        val halfIconPath =
            if (rating?.halfIcon?.isNotBlank() == true) rating?.halfIcon!! else  if (designType == DesignType.KIDOODLE) designInfo?.mainSlip?.answerSettings?.ratingHalfIcon ?: ""
            else designInfo?.ratingHalfIcon ?: ""
        val emptyIconPath = if (rating?.emptyIcon?.isNotBlank() == true) rating?.emptyIcon!! else  if (designType == DesignType.KIDOODLE) designInfo?.mainSlip?.answerSettings?.ratingEmptyIcon ?: ""
        else designInfo?.ratingEmptyIcon ?: ""
        // If either path is missing, the download wait ends here. setStats then uses bundled
        // drawables because useImages needs all three bitmaps.
        if (halfIconPath.isBlank() || emptyIconPath.isBlank()) {
            downloadingIcons = false
            if (completed) setStats()
            return
        }
        val halfIconUrl = resourceBaseURL.removeSuffix("/") + halfIconPath
        image2Target = object : Target {
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                this@ITGRatingView.downloadingIcons = false
                if (completed) setStats()
            }
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {

                if (bitmap != null) {
                    scaleDown(bitmap, 100f, true)?.let {
                        halfIcon = it
                    }
                } else {
                    this@ITGRatingView.downloadingIcons = false
                }
                // Both the half and empty callbacks call checkIcons, and only the one that arrives
                // when all three bitmaps are set clears downloadingIcons.
                checkIcons()
            }
        }
        Picasso.get()
            .load(halfIconUrl)
            .into(image2Target!!)

        // The empty-icon download starts right after the half-icon one, so the two run at the same
        // time and may finish in either order.
        val emptyIconUrl = resourceBaseURL.removeSuffix("/") + emptyIconPath
        image3Target = object : Target {
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                this@ITGRatingView.downloadingIcons = false
                if (completed) setStats()
            }
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                if (bitmap != null) {
                    scaleDown(bitmap, 100f, true)?.let {
                        emptyIcon = it
                    }
                } else {
                    this@ITGRatingView.downloadingIcons = false
                }
                checkIcons()
            }
        }
        Picasso.get()
            .load(emptyIconUrl)
            .into(image3Target!!)
    }

    // Fits the bitmap inside a maxImageSize square while keeping its shape. The ratio is the
    // smaller of max/width and max/height: 400x200 with 100 gives min(0.25, 0.5) = 0.25 and a
    // 100x50 result. An 80x60 image gives a ratio of at least 1 and is returned as the same
    // instance, unscaled.
    private fun scaleDown(
        realImage: Bitmap, maxImageSize: Float,
        filter: Boolean
    ): Bitmap? {
        val ratio = (maxImageSize / realImage.width).coerceAtMost(
            maxImageSize / realImage.height
        )
        if (ratio >= 1) {
            return realImage
        }
        val width = (ratio * realImage.width).roundToInt()
        val height = (ratio * realImage.height).roundToInt()
        return Bitmap.createScaledBitmap(
            realImage, width,
            height, filter
        )
    }

    // Clears the waiting flag only when all three bitmaps exist, and redraws the stars only once
    // the view has completed.
    private fun checkIcons() {
        if (icon != null && halfIcon != null && emptyIcon != null) {
            downloadingIcons = false
            if (completed) {
                setStats()
            }
        }
    }

    // Open so that a subclass can supply a different answer view. configure casts every container
    // child to ITGRatingAnswerView.
    open fun createAnswerView(): ITGRatingAnswerView {
        return ITGRatingAnswerView(context, false, designType)
    }

    // menuButton and tvAverageLabel are nullable because a layout may lack them. The "out of"
    // label is set only for the default design.
    open fun updateTranslations() {
        tvError.text = translation.translate(Translation.ERROR_CONTENT)
        tvLevelLabel.text = translation.translate(Translation.GENERAL_LEVEL)
        tvCreditsLabel.text = translation.translate(Translation.GENERAL_POINTS)
        userAreaButton.text = translation.translate(Translation.GENERAL_ACCOUNT)
        closeButton.text = translation.translate(Translation.GENERAL_CLOSE)
        menuButton?.text = translation.translate(Translation.GENERAL_MENU)
        if(designType == DesignType.DEFAULT) tvAverageLabel?.text = translation.translate(Translation.RATING_OUT_OF)
    }

    // This overload takes no argument. The calls with a direction argument go to
    // View.setLayoutDirection(int). In RTL, the background switches to the inverted drawable and
    // the focus self-links move to the opposite side.
    open fun setLayoutDirection() {
        if (translation.isRTL()) {
            setLayoutDirection(View.LAYOUT_DIRECTION_RTL)
            mainContainer.layoutDirection = View.LAYOUT_DIRECTION_RTL
            activityContainer.background =
                ContextCompat.getDrawable(context, R.drawable.inverted_background)
            container.nextFocusRightId = R.id.container
            closeButton.nextFocusLeftId = R.id.closeButton
        } else {
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
            mainContainer.layoutDirection = View.LAYOUT_DIRECTION_LTR
            container.nextFocusLeftId = R.id.container
            closeButton.nextFocusRightId = R.id.closeButton
        }
        // Default design: all three buttons get a buttonYellow gradient. Because configure calls
        // applyDesign afterwards, a design button colour repaints them.
        if(designType == DesignType.DEFAULT) {
            val backgroundColor = ContextCompat.getColor(context, R.color.buttonYellow)
            for (it in arrayListOf(userAreaButton, menuButton, closeButton)) {
                it.setGradient(
                    color1 = backgroundColor,
                    noTransparencyLeft = false,
                    noTransparencyRight = Translation.isRTL(),
                    context = context
                )
            }
        }
    }

    // Hides the answer buttons and shows answerContainer. userAreaButton's left focus points at
    // itself, so focus cannot move left into the hidden row.
    internal fun markDone() {
        userAreaButton.nextFocusLeftId = R.id.userAreaButton

        container.visibility = GONE
        answerContainer.visibility = VISIBLE
    }

    // Always cancels and drops the countdown. The listener is notified only until setIsClosing
    // runs, so repeated calls before that notify it each time.
    fun close(fromButton: Boolean) {
        countDownTimer?.cancel()
        countDownTimer = null
        if (!isClosing) {
            listener?.closeInteractionPrepare(this, fromButton)
        }
    }


    override fun startFocus() {
        getInitialFocusView().requestFocus()
    }

    override fun getInitialFocusView(): View {
        return initialFocusView(didAnswer)
    }

    // Before answering, focus goes to the first answer view, which holds the highest value, or to
    // closeButton when the row is empty.
    open fun initialFocusView(didAnswer: Boolean): View {
        return if (didAnswer) {
            closeButton
        } else {
            answerViews.firstOrNull() ?: closeButton
        }
    }

    // Rebuilt from container's children on every access, skipping any child that is not an answer
    // view.
    private val answerViews: List<ITGRatingAnswerView>
        get() = container.children.filterIsInstance<ITGRatingAnswerView>().toList()

    // count keeps the starting seconds as the fixed denominator for displayTime while time counts
    // down. A time of 30 gives a 30000 ms timer ticking each second.
    private fun startTimer() {
        val count: Int = time
        displayTime(count)
        countDownTimer = object : CountDownTimer(time * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                time--
                displayTime(count)
            }

            // On expiry, time is forced to 0 so the last frame or "0" shows. The view then closes
            // with fromButton false, unless an answer or error already completed it.
            override fun onFinish() {
                time = 0
                displayTime(count)
                if (!completed) {
                    close(false)
                }
            }
        }
        countDownTimer?.start()
    }

    // Slice index = size * elapsed / maxTime, using integer division. With 10 slices and maxTime
    // 30: time 30 gives 0, time 15 gives 5, and time 0 gives 10, which is clamped to 9.
    internal fun displayTime(maxTime: Int) {
        if (timerSlices.isNotEmpty()) {
            timerText?.visibility = View.GONE
            timerText2?.visibility = View.GONE
            val index = (timerSlices.size * (maxTime - time)) / maxTime
            ivTimer?.setImageBitmap(timerSlices.getOrNull(index.coerceAtMost(timerSlices.size - 1)))
        } else {
            // Text mode: 45 seconds shows "45" with the seconds label. 75 seconds has min 1 and
            // secs 15, so both lines use the composite minute and second strings.
            val min = time / 60
            val secs = time % 60
            if (min == 0) {
                timerText.text = secs.toString()
                timerText2.text = translation.translate(Translation.GENERAL_SECONDS)
            } else {
                timerText.text =
                    translation.translate(Translation.GENERAL_MINUTES_COMP, mapOf(
                        TranslationKey.NUMBER to min.toString()))
                timerText2.text = translation.translate(
                    Translation.GENERAL_SECONDS_COMP,
                    mapOf(TranslationKey.NUMBER to secs.toString())
                )
            }
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    // Analytics info carries the fixed type "Rating", the question text and any sponsor name.
    override fun getAnalyticsInfo(): AnalyticsInfo? {
        return AnalyticsInfo(
            "Rating",
            rating?.description,
            rating?.promotion?.sponsor?.name
        )
    }

    // Returns an empty string when no rating has been configured yet.
    override fun getID(): String {
        return rating?.id ?: ""
    }

    // The text average is rounded to one decimal with HALF_UP on its decimal string, so 3.45 shows
    // as 3.5. The stars use the unrounded average doubled into half-steps; star k (from 1) is full
    // at 2k or more, half at 2k-1, and empty below that. An average of 3.3 gives 6.6, which rounds
    // to 7: stars 1 to 3 are full, star 4 is half and star 5 is empty.
    internal fun setStats() {
        rating?:return
        var average = rating?.averageRate ?: 0.0
        average = BigDecimal(average.toString()).setScale(1, RoundingMode.HALF_UP).toDouble()
        tvAverage.text = average.toString()
        val icon = this.icon
        val halfIcon = this.halfIcon
        val emptyIcon = this.emptyIcon
        val useImages = icon != null && halfIcon != null && emptyIcon != null
        var averageRate = (rating?.averageRate ?: 0.0) * 2
        starContainer.children.forEachIndexed { index, it ->
            val i = (index + 1) * 2
            if (useImages) {
                val image = when {
                    averageRate.roundToInt() >= i -> icon
                    averageRate.roundToInt() >= i - 1 -> halfIcon
                    else -> emptyIcon
                }
                (it as ImageView).setImageBitmap(image)
            } else {
                val imageID =
                    when {
                        averageRate.roundToInt() >= i -> R.drawable.star_fill
                        averageRate.roundToInt() >= i - 1 -> R.drawable.star_half
                        else -> R.drawable.star_empty
                    }
                (it as ImageView).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        imageID
                    )
                )
                // Only the bundled drawables are mirrored in RTL. Downloaded bitmaps are drawn as
                // they are.
                if (translation.isRTL()) {
                    it.scaleX = -1f
                }
            }
            // Stars stay INVISIBLE, still taking up space, until the icon downloads settle.
            it.visibility = if (downloadingIcons) INVISIBLE else VISIBLE
        }

        // Subclass hook that receives the one-decimal average and the vote count.
        didUpdateStats(average, rating?.totalPeople ?: 0)
    }

    // Counts the viewer's vote locally without redrawing. Starting from 4 people and 14 points, an
    // answer of 5 gives 5 people, 19 points and an average of 3.8.
    internal fun updateStats(answer: Int) {
        rating?.let { rating ->
            rating.totalPeople += 1
            rating.totalPoints += answer
            rating.averageRate = rating.totalPoints.toDouble() / rating.totalPeople.toDouble()
        }
    }

    // Server totals replace the local ones only when they report more voters, so an update that
    // lags behind the local updateStats vote does not roll it back. The stars are redrawn only
    // after the viewer has answered.
    internal fun updateInfo(rating: Rating) {
        if (isClosing) {
            return
        }
        if (rating.totalPeople > (this.rating?.totalPeople ?: 0)) {
            this.rating?.totalPeople = rating.totalPeople
            this.rating?.totalPoints = rating.totalPoints
            this.rating?.averageRate = rating.averageRate
            if (didAnswer) {
                setStats()
            }
        }
    }

    // "#,##0.#" keeps at most one decimal and drops a trailing zero: 1234.56 becomes "1,234.6" and
    // 5.0 becomes "5", using the default locale's separators.
    override fun updatePoints(info: ITGPointsInfo) {
        val format = DecimalFormat("#,##0.#")
        val creditVal = format.format(info.creditPoints)
        val exPoints = format.format(info.exPoints)
        tvCredits?.text = creditVal
        tvExPoints?.text = exPoints
        tvLevel?.text = info.level.toString()
    }

    open fun didAnswerRating() {}

    open fun didUpdateStats(average: Double, totalVotes: Int) {}

    // Marking the view completed stops the countdown from auto-closing it. The question is swapped
    // for the error panel, and focus moves to closeButton.
    internal fun showError(repeatedAnswer: Boolean) {
        completed = true
        logo_itg?.visibility = GONE
        errorIcon?.visibility = VISIBLE
        closeButton.requestFocus()
        flipContainer?.visibility = GONE
        questionContainer.visibility = GONE
        errorContainer.visibility = VISIBLE
        didShowError(repeatedAnswer)
    }

    open fun didShowError(repeatedAnswer: Boolean) {}
    open fun didLoadView() {}

    // Each call starts a new non-daemon java.util.Timer thread. After promotion.delay
    // milliseconds, it posts the reveal to the UI thread. If context is not an Activity, nothing
    // is shown.
    fun showPromotionIfNeeded(rating: Rating) {
        val promotion = rating.promotion ?: return
        val t = Timer("delay", false)
        t.schedule(object : TimerTask() {
            override fun run() {
                (context as? Activity)?.runOnUiThread(ITGRatingViewPromotionRunnable(this@ITGRatingView, promotion))
            }
        }, promotion.delay.toLong())
    }

    // Builds nothing when the promotion lacks smart_tv_img. A DISPLAY promotion is inserted hidden
    // at the front of mainContainer, and a FLIP promotion at the front of flipContainer. Any other
    // type is ignored.
    private fun preparePromotion(promotion: Promotion?, resourceBaseURL: String) {
        if (promotion == null) {
            return
        }
        if (promotion.smart_tv_img.isNullOrEmpty()) {
            return
        }
        if (promotion.promotionType == PromotionType.DISPLAY) {
            PromotionView(context).let {
                it.configure(promotion, resourceBaseURL)
                it.visibility = View.GONE
                mainContainer.addView(it, 0)
                promotionView = it
            }
        } else if (promotion.promotionType == PromotionType.FLIP) {
            PromotionFlipView(context).let {
                it.configure(promotion, resourceBaseURL)
                flipContainer.addView(it, 0)
                promotionFlipView = it
            }
        }
    }

    // Applies the same checks as preparePromotion before revealing the view it built. For FLIP, it
    // also makes the answer buttons unfocusable on API 26 and above, where View.setFocusable(int)
    // exists.
    fun showPromotion(promotion: Promotion?) {
        if (promotion == null) {
            return
        }
        if (promotion.smart_tv_img.isNullOrEmpty()) {
            return
        }
        if (promotion.promotionType == PromotionType.DISPLAY) {
            promotionView?.adjustAndAnimateIn()
        } else if (promotion.promotionType == PromotionType.FLIP) {
            if (promotionFlipView == null) {
                return
            }
            flipContainer?.visibility = View.VISIBLE
            val anim = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            flipContainer.animation = anim
            flipContainer?.startAnimation(anim)
            promotionFlipView?.adjustAndAnimateIn()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                container.children.forEach {
                    (it as ITGRatingAnswerView).findViewById<ImageButton>(R.id.answerButton).focusable = NOT_FOCUSABLE
                }
            }
        }
    }

    // A null design leaves the layout's own styling in place. filterNotNull drops the listed views
    // that the inflated layout does not contain.
    private fun applyDesign(info: DesignInfo?, itgEnvironment: ITGEnvironment, font: Font?) {
        if (info == null) {
            return
        }
        val textViews: List<TextView?> = listOf(
            tvTitle,
            closeButton, userAreaButton,

            timerText,
            timerText2,
            tvLevelLabel,
            tvCreditsLabel,
            tvLevel,
            tvCredits,
            tvAverage,
            tvAverageLabel,
            itg_bottom_btn_center,
            tvExPoints,
            menuButton
        )

        if (designType == DesignType.DEFAULT) {
            applyDefaultDesign(info, font, itgEnvironment, textViews.filterNotNull())
        } else {
            applyKidoodleDesign(info, font, itgEnvironment, textViews.filterNotNull())
        }
    }

    // Background choice on a phone: in portrait it uses the portrait image, otherwise the
    // landscape image. TVs always use the generic image, and blank values fall through. The
    // container turns black until the chosen bitmap loads, and backgroundTarget is released once
    // it has.
    private fun applyDefaultDesign(info: DesignInfo, font: Font?, itgEnvironment: ITGEnvironment, textViews: List<TextView>) {
        val isTVDevice = isTV(context)
        orientatedBackground = !isTVDevice && !info.backgroundImageMobilePortrait.isNullOrBlank() && !info.backgroundImageMobileLandscape.isNullOrBlank()
        val portrait = context.isPortrait()
        // Portrait image on phones in portrait, then landscape image on phones, then the generic image
        (info.backgroundImageMobilePortrait?.takeIf { !isTVDevice && portrait && it.isNotBlank() }
            ?: info.backgroundImageMobileLandscape?.takeIf { !isTVDevice && it.isNotBlank() }
            ?: info.backgroundImage)?.takeIf { it.isNotBlank() }?.let { path ->
                    activityContainer.background = null
                    activityContainer.setBackgroundColor(Color.parseColor("#000000"))
                    val url = itgEnvironment.prepareImageUrl(path)
                    backgroundTarget = object : Target {
                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            (context as? Activity)?.runOnUiThread {
                                if (bitmap != null) {
                                    val flipped = bitmap.flipIfNeeded()
                                    activityContainer.background = BitmapDrawable(
                                        resources,
                                        flipped
                                    )
                                }
                                backgroundTarget = null
                            }
                        }
                    }
                    Picasso.get()
                        .load(url)
                        .into(backgroundTarget!!)
                }

        // One text colour is applied to every collected text view, including the buttons.
        info.character?.textColor?.takeIf { it.isNotBlank() }?.let {
            val parsedColor = Color.parseColor(it)
            textViews.forEach { view ->
                view.setTextColor(parsedColor)
            }
        }
        // Repaints the three buttons with the design colour, replacing the buttonYellow gradient
        // that setLayoutDirection applied earlier in configure.
        info.defaultButton?.backgroundColor?.takeIf { it.isNotBlank() }?.let {
            val backgroundColor = Color.parseColor(info.defaultButton?.backgroundColor)
            for (button in arrayListOf(userAreaButton, menuButton, closeButton)) {
                button.setGradient(
                    color1 = backgroundColor,
                    noTransparencyLeft = false,
                    noTransparencyRight = Translation.isRTL(),
                    context = context
                )
            }
        }
        // The logo loads only if a non-blank path is set and the layout has a logo_itg view.
        info.logoImage?.takeIf { it.isNotBlank() }?.let { _ ->
            logo_itg?.let {
                val url = itgEnvironment.prepareImageUrl(info.logoImage)
                Picasso.get()
                    .load(url)
                    .into(logo_itg)
            }
        }
        RemoteFontManager.applyFont(
            textViews,
            this,
            info.character?.fontFamily,
            font,
            itgEnvironment.resourceBaseURL,
            false
        )
    }

    // Kidoodle theming applies borders, then section weights, then the per-section styling, then
    // the average text colour, and finally the timer setup handed to KidoodleSlipExtensions.
    private fun applyKidoodleDesign(info: DesignInfo, font: Font?, itgEnvironment: ITGEnvironment, textViews: List<TextView>) {
        val showBorder = info.mainSlip?.generalSettings?.showBorder ?: false
        setupBorders(showBorder, info.mainSlip?.generalSettings)
        updateViewWeights(info)
        info.mainSlip?.let { mainSlip ->
            setupSections(mainSlip, itgEnvironment)
        }
        info.mainSlip?.answerSettings?.textColor?.let { themeTextColor ->
            val themeTextColorInt = Color.parseColor(themeTextColor)
            findViewById<TextView>(R.id.tvAverageLabel)?.setTextColor(themeTextColorInt)
            findViewById<TextView>(R.id.tvAverage)?.setTextColor(themeTextColorInt)
        }
        info.mainSlip?.timerSettings?.let { timerSettings ->
            KidoodleSlipExtensions.setupTimer(this, timerSettings, info.mainSlip?.generalSettings?.showBorder ?: false, itgEnvironment)
        }
    }

    // A section whose show flag is missing is shown. The timer flag controls flExtraInfo, whose
    // content is set up separately through setupTimer.
    private fun setupSections(mainSlip: MainSlip, itgEnvironment: ITGEnvironment) {
        val hasLogoSection = mainSlip.generalSettings?.logoSettingsShow ?: true
        val hasQuestionSection = mainSlip.generalSettings?.questionSettingsShow ?: true
        val hasAnswerSection = mainSlip.generalSettings?.answerSettingsShow ?: true
        val hasExtraSection = mainSlip.generalSettings?.timerSettingsShow ?: true


        findViewById<LinearLayout>(R.id.ll_logo_container).visibility =
            if (hasLogoSection) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.llQuestionContainer).visibility =
            if (hasQuestionSection) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.flAnswerLayout).visibility =
            if (hasAnswerSection) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.flExtraInfo).visibility =
            if (hasExtraSection) View.VISIBLE else View.GONE

        if (hasLogoSection && mainSlip.logoSettings != null) {
            setupLogoSection(mainSlip.logoSettings!!, itgEnvironment)
        }
        if (hasQuestionSection && mainSlip.questionSetings != null) {
            setupQuestionSection(mainSlip.questionSetings!!, itgEnvironment)
        }
        if (hasAnswerSection && mainSlip.answerSettings != null) {
            setupAnswerSection(mainSlip.answerSettings!!, itgEnvironment)
        }
    }

    // An explicit false uses the solid background colour. Null or true uses the background image,
    // but only when its path is non-empty.
    private fun setupLogoSection(logoSettings: LogoSettings, itgEnvironment: ITGEnvironment) {
        if (logoSettings.showBackgroundImage == false) {
            findViewById<LinearLayout>(R.id.ll_logo_container).setBackgroundColor(Color.parseColor(logoSettings.backgroundColor))
        } else { // null or true should default for Background Image
            if (logoSettings.backgroundImage?.isNotEmpty() == true) {
                ImageUtils.setBackgroundImage(findViewById(R.id.ll_logo_container), logoSettings.backgroundImage, itgEnvironment)
            }
        }

        logoSettings.logoImage?.takeIf { it.isNotBlank() }?.let { _ ->
        logo_itg?.let {
            val url = itgEnvironment.prepareImageUrl(logoSettings.logoImage)
            // The old drawable is cleared first, so the previous logo does not stay visible while
            // the new one loads.
            logo_itg?.setImageDrawable(null)
            Picasso.get()
                .load(url)
                .into(logo_itg)
        }
    }
    }

    private fun setupQuestionSection(questionSettings: QuestionSettings, itgEnvironment: ITGEnvironment) {
        if (questionSettings.showBackgroundImage == false) {
            findViewById<LinearLayout>(R.id.llQuestionContainer).setBackgroundColor(Color.parseColor(questionSettings.backgroundColor))
        } else {
            if (questionSettings.backgroundImage?.isNotEmpty() == true) {
                ImageUtils.setBackgroundImage(findViewById(R.id.llQuestionContainer), questionSettings.backgroundImage, itgEnvironment)
            }
        }

        // The question text colour is applied to both tvQuestion and tvTitle, which configure
        // fills with the same description.
        val textColor = Color.parseColor(questionSettings.textColor)
        findViewById<TextView>(R.id.tvQuestion).setTextColor(textColor)
        findViewById<TextView>(R.id.tvTitle).setTextColor(textColor)
    }

    private fun setupAnswerSection(answerSettings: AnswerSettings, itgEnvironment: ITGEnvironment) {
        if (answerSettings.showBackgroundImage == false) {
            findViewById<FrameLayout>(R.id.flAnswerLayout).setBackgroundColor(Color.parseColor(answerSettings.backgroundColor))
        } else {
            if (answerSettings.backgroundImage?.isNotEmpty() == true) {
                ImageUtils.setBackgroundImage(findViewById(R.id.flAnswerLayout), answerSettings.backgroundImage, itgEnvironment)
            }
        }
    }

    // When enabled, activityContainer is filled with the border colour (defaulting to "#262626")
    // and gets top and bottom padding from dpToPixel(4). The section margins then expose that fill
    // as borders between the sections. When disabled, the fill is transparent and the padding and
    // margins are 0.
    private fun setupBorders(enabled: Boolean, generalSettings: GeneralSettings?) {
        findViewById<LinearLayout>(R.id.activityContainer)?.setBackgroundColor(if (enabled) Color.parseColor(generalSettings?.borderColor ?: "#262626") else Color.TRANSPARENT)
        val dp = if (enabled) dpToPixel(4, context) else 0

        // Setup borders
        findViewById<LinearLayout>(R.id.activityContainer)?.setPadding(
            findViewById<LinearLayout>(R.id.activityContainer)?.paddingLeft ?: 0,
            dp,
            findViewById<LinearLayout>(R.id.activityContainer)?.paddingRight ?: 0,
            dp,
        )

        // Margins for each slip
        val viewsToApplyMargin: List<ViewGroup> = listOf(
            findViewById<FrameLayout>(R.id.flAnswerLayout),
            findViewById<LinearLayout>(R.id.llQuestionContainer),
            findViewById<ViewGroup>(R.id.llExtraContainer),
            findViewById<LinearLayout>(R.id.ll_logo_container)
        ).filterNotNull()

        if(translation.isRTL()) { // The view's own left padding goes to the right side in RTL
            findViewById<LinearLayout>(R.id.activityContainer).setPadding(
                findViewById<LinearLayout>(R.id.activityContainer).paddingLeft,
                findViewById<LinearLayout>(R.id.activityContainer).paddingTop,
                getPaddingLeft(),
                findViewById<LinearLayout>(R.id.activityContainer).paddingBottom,
            )
        } else {
            findViewById<LinearLayout>(R.id.activityContainer).setPadding(
                getPaddingLeft(),
                findViewById<LinearLayout>(R.id.activityContainer).paddingTop,
                findViewById<LinearLayout>(R.id.activityContainer).paddingRight,
                findViewById<LinearLayout>(R.id.activityContainer).paddingBottom,
            )
        }

        // Reassigning layoutParams to itself goes through setLayoutParams, which requests a new
        // layout so that the changed margin takes effect.
        for (viewToApplyMargin in viewsToApplyMargin) {
            (viewToApplyMargin.layoutParams as ViewGroup.MarginLayoutParams).setMarginStart(dp)
            viewToApplyMargin.layoutParams = viewToApplyMargin.layoutParams
        }
    }

    // Each configured percentage goes through toInt and back to Float and becomes a LinearLayout
    // weight relative to its siblings; for example, 25, 50 and 25 split the space 1:2:1. The casts
    // require each section's parent to be a LinearLayout.
    private fun updateViewWeights(info: DesignInfo) {
        info.mainSlip?.generalSettings?.logoSettingsWidthPercent?.let { logoSettPercent ->
            val logoSett = logoSettPercent.toInt()
            findViewById<LinearLayout>(R.id.ll_logo_container)?.let {
                (it.layoutParams as LinearLayout.LayoutParams).weight = logoSett.toFloat()
                it.layoutParams = it.layoutParams
            }
        }
        info.mainSlip?.generalSettings?.questionSettingsWidthPercent?.let { questionSettPercent ->
            val questionSett = questionSettPercent.toInt()
            findViewById<LinearLayout>(R.id.llQuestionContainer)?.let {
                (it.layoutParams as LinearLayout.LayoutParams).weight = questionSett.toFloat()
                it.layoutParams = it.layoutParams
            }
        }
        info.mainSlip?.generalSettings?.answerSettingsWidthPercent?.let { answerSettPercent ->
            val answerSett = answerSettPercent.toInt()
            findViewById<FrameLayout>(R.id.flAnswerLayout)?.let {
                (it.layoutParams as LinearLayout.LayoutParams).weight = answerSett.toFloat()
                it.layoutParams = it.layoutParams
            }
        }
        info.mainSlip?.generalSettings?.contentContainerWeightSum?.let { contentSettPercent ->
            val contentSett = contentSettPercent.toInt()
            findViewById<FrameLayout>(R.id.flContentContainer)?.let {
                (it.layoutParams as LinearLayout.LayoutParams).weight = contentSett.toFloat()
                it.layoutParams = it.layoutParams
            }
        }
        info.mainSlip?.generalSettings?.timerSettingsWidthPercent?.let { timerSettPercent ->
            val timerSett = timerSettPercent.toInt()
            findViewById<FrameLayout>(R.id.flExtraInfo)?.let {
                (it.layoutParams as LinearLayout.LayoutParams).weight = timerSett.toFloat()
                it.layoutParams = it.layoutParams
            }
        }
        findViewById<LinearLayout>(R.id.ll_logo_container)?.requestLayout()
        findViewById<FrameLayout>(R.id.flExtraInfo)?.requestLayout()
        findViewById<FrameLayout>(R.id.flAnswerLayout)?.requestLayout()
        findViewById<LinearLayout>(R.id.llQuestionContainer)?.requestLayout()
        findViewById<FrameLayout>(R.id.flContentContainer)?.requestLayout()
    }

    // While loading, the spinner shows and the answer row drops to half opacity. Otherwise, the
    // spinner is hidden and the row returns to full opacity.
    fun setIsLoading(isLoading: Boolean) {
        loadingIndicator?.visibility = if(isLoading) VISIBLE else GONE
        container?.alpha = if(isLoading) LOADING_ALPHA else NORMAL_ALPHA
    }

    // The arrow frame is always hidden here. The arrow is rotated 90 degrees one way for LTR and
    // the other way for RTL.
    private fun initArrows() {
        findViewById<FrameLayout?>(R.id.flArrow)?.visibility = GONE
        ivArrow?.rotation = if (translation.isRTL()) -90f else 90f
    }

    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    companion object {
        private const val NORMAL_ALPHA = 1.0f
        private const val LOADING_ALPHA = 0.5f
    }

    // didSelectRatingAnswer receives the chosen value, the rating id and a completion callback.
    // closeInteractionPrepare receives this view and whether the close came from the button before
    // the viewer answered.
    interface RatingAnswerListener {
        fun didSelectRatingAnswer(answer: Int, ratingID: String, onCompleted: () -> Unit)
        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
    }

}
