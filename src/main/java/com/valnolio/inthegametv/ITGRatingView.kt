/*
 * Shows a timed rating question as a row of numbered answer views, remembers whether it was
 * answered, and reports the choice through RatingAnswerListener. After layout exists, configure
 * fills the texts and builds one answer view per option. It then either starts a countdown or,
 * when a previous answer parses as a number, shows the answered state at once. Tapping an option
 * highlights every option up to it, adds the answer to the running totals of the same Rating
 * object, and shows the rounded average. A promotion attached to the rating is built during
 * configure and shown after a delay, either at start or after answering. Subclasses react through
 * the open did* hooks and can supply their own answer views and focus targets.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.core.view.children
import androidx.core.view.forEach

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import kotlinx.android.synthetic.main.view_rating.view.*

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

import kotlin.math.min
import kotlin.math.roundToInt
import com.valnolio.inthegametv.interaction.AnalyticsInfo
import com.valnolio.inthegametv.network.Promotion
import com.valnolio.inthegametv.network.PromotionType
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.utils.LanguageUtils

open class ITGRatingView : LinearLayout, ITGInteraction {

    /**
     * Receives each chosen answer and each close request; nothing in this class assigns it.
     */
    internal var listener: RatingAnswerListener? = null
    /**
     * True once an option is tapped or a numeric previous answer exists; it blocks further taps
     * and picks the initial focus view.
     */
    internal var didAnswer = false
    /**
     * Once true, mainButton closes the view, and the timer's finish no longer triggers a close.
     */
    internal var completed = false
    /**
     * Set by setIsClosing; after that, close skips the listener callback and updateInfo ignores
     * new data.
     */
    internal var isClosing = false
    /**
     * Remaining seconds: configure overwrites it, and each timer tick lowers it by one.
     */
    internal var time = 30
    internal var countDownTimer: CountDownTimer? = null
    /**
     * Picasso holds Targets only weakly, so this field keeps the image callback alive until the
     * load ends.
     */
    internal var imageTarget: Target? = null
    /**
     * updateStats and updateInfo change this same instance in place, so any caller sharing it sees
     * the new totals.
     */
    internal var rating: Rating? = null
    internal var promotionView: PromotionView? = null
    internal var promotionFlipView: PromotionFlipView? = null
    /**
     * Stays true unless the custom=false constructor ran; only then does showError repaint
     * mainButton.
     */
    internal var isCustom = true
    
    /**
     * All translated strings are read through this context rather than the view's own context.
     */
    internal lateinit var languageContext: Context

    constructor(context: Context?) : super(context) {
        languageContext = LanguageUtils.getContext(this.context)
    }

    /**
     * Only this constructor inflates the built-in layout; the others leave it to a subclass or
     * caller to supply views with the same ids before configure.
     */
    constructor(context: Context?, custom: Boolean) : super(context) {
        languageContext = LanguageUtils.getContext(this.context)
        if (!custom) {
            loadLayout()
            isCustom = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        languageContext = LanguageUtils.getContext(this.context)
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    ) {
        languageContext = LanguageUtils.getContext(this.context)
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
            context: Context?,
            attrs: AttributeSet?,
            defStyleAttr: Int,
            defStyleRes: Int
    ) : super(
            context,
            attrs,
            defStyleAttr,
            defStyleRes
    ) {
        languageContext = LanguageUtils.getContext(this.context)
        initAttrs(attrs)
    }

    /**
     * Attaching to this view makes the inflated children reachable through the synthetic id
     * accessors.
     */
    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_rating, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    /**
     * Must run once, after the layout exists. previousAnswer restores an earlier answer, time sets
     * the countdown in seconds, and pointsInfo fills the points labels.
     */
    internal fun configure(
            rating: Rating,
            previousAnswer: String?,
            time: Int,
            pointsInfo: ITGPointsInfo
    ) {
        // While the question is still open, taps on mainButton do nothing.
        mainButton.setOnClickListener {
            if (completed) {
                close()
            }
        }

        smallCloseButton.setOnClickListener {
            close()
        }

        updateTranslations()
        tag = System.currentTimeMillis()
        this.time = time
        this.rating = rating
        tvTitle.text = rating.name
        tvQuestion.text = rating.description

        // For example "3" gives 3 and marks the rating answered; null or "abc" gives null and
        // leaves it open.
        val previousAnswerInt = previousAnswer?.toIntOrNull()
        didAnswer = previousAnswerInt != null

        val hasIcon = !rating.icon.isNullOrBlank()

        for (i in 1..rating.optionsCount) {
            // With previous answer 3 and five options, options 1 to 3 start highlighted; with no
            // previous answer, none are.
            val selected = i <= (previousAnswerInt ?: 0);
            val view = createAnswerView()
            view.configure(
                    selected,
                    !hasIcon,
                    i,
                    didAnswer
            )
            // The option number stored here is what markDone compares against.
            view.tag = i
            view.findViewById<ImageButton>(R.id.answerButton).setOnClickListener {
                if (didAnswer) {
                    return@setOnClickListener
                }
                // Set first, so a second tap returns early even while the steps below are still
                // running.
                didAnswer = true

                markDone(i)
                listener?.didSelectRatingAnswer(i, rating.id)
                updateStats(i)
                setStats()
                statsContainer.visibility = View.VISIBLE
                completed = true
                timerView.visibility = View.GONE
                closeIcon.visibility = View.VISIBLE
                smallCloseButton.requestFocus()
                // If the promotion was already scheduled at start, it is not shown a second time.
                if (!rating.showPromotionAtStart()) {
                    showPromotionIfNeeded(rating)
                }
                didAnswerRating()
            }
            container.addView(view)
            val p = view.layoutParams
            // A weight of 1 on each option makes the options share the container's free space
            // equally.
            val lp = LayoutParams(p.width, p.height, 1f)
            view.layoutParams = lp
        }

        // An earlier answer skips the countdown and goes straight to the completed state.
        if (didAnswer) {
            completed = true
            timerView.visibility = View.GONE
            closeIcon.visibility = View.VISIBLE
            didAnswerRating()
        } else {
            startTimer()
        }

        // Promotion views are added now, so a later showPromotion finds them already in place.
        preparePromotion(rating.promotion)

        updatePoints(pointsInfo)

        if (rating.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(rating)
        }

        // The statistics are visible only once an answer exists.
        statsContainer.visibility = if (didAnswer) View.VISIBLE else View.GONE
        setStats()

        if (hasIcon) {
            val url = "https://media.assets.example" + rating.icon
            val image = Picasso.get().load(url)
            imageTarget = object : Target {
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    Log.e(
                            this::class.simpleName,
                            "Failed to load image ${e?.localizedMessage ?: e?.message ?: ""}"
                    )
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    Log.d(this::class.simpleName, "Did load image");
                    bitmap?.let { b ->
                        scaleDown(b, 100f, true)?.let { scaledBitmap ->
                            (context as? Activity)?.runOnUiThread {
                                // Every child of container is cast to ITGRatingAnswerView, so it
                                // must hold only answer views.
                                container.forEach { view ->
                                    (view as ITGRatingAnswerView).setImage(scaledBitmap)
                                }
                            }
                        }
                    }
                }
            }
            image.into(imageTarget!!)
        }
        didLoadView()
    }

    /**
     * Shrinks the image to fit a square box while keeping its shape. For example, 400x200 with
     * size 100 gives ratio min(0.25, 0.5) = 0.25, so 100x50. For 80x60 the ratio is 1.25, so the
     * original is returned unscaled.
     */
    internal fun scaleDown(
            realImage: Bitmap,
            maxImageSize: Float,
            filter: Boolean
    ): Bitmap {
        val ratio = min(maxImageSize / realImage.width, maxImageSize / realImage.height)

        if (ratio >= 1.0) {
            return realImage
        }

        val width = (ratio * realImage.width).roundToInt()
        val height = (ratio * realImage.height).roundToInt()

        return Bitmap.createScaledBitmap(realImage, width, height, filter)
    }

    /**
     * Subclasses override this to supply their own answer view for each option.
     */
    internal open fun createAnswerView(): ITGRatingAnswerView {
        return ITGRatingAnswerView(context, false)
    }

    open fun updateTranslations() {
        tvError.text = languageContext.getString(R.string.error_answer)
    }

    /**
     * For value 3 with five options, options 1 to 3 are marked selected and options 4 and 5 are
     * not.
     */
    internal fun markDone(value: Int) {
        container.forEach { view ->
            val selected = (view.tag as Int) <= value
            (view as ITGRatingAnswerView).markCompleted(selected)
        }
    }

    fun close() {
        // The timer is cancelled even while isClosing, so a later onFinish cannot call close
        // again.
        countDownTimer?.cancel()
        countDownTimer = null
        if (!isClosing) {
            listener?.closeInteraction(this)
        }
    }

    interface RatingAnswerListener {
        fun didSelectRatingAnswer(answer: Int, ratingID: String)
        fun closeInteraction(view: ViewGroup)
    }

    fun startFocus() {
        initialFocusView.requestFocus();
    }

    internal val initialFocusView: View
        get() {
            return initialFocusView(didAnswer)
        }

    /**
     * An answered rating focuses smallCloseButton; an open one focuses mainButton.
     */
    open fun initialFocusView(didAnswer: Boolean): View {
        return when (didAnswer) {
            true -> smallCloseButton
            false -> mainButton
        }
    }

    internal val answerViews: List<ITGRatingAnswerView>
        get() {
            return container.children.filterIsInstance<ITGRatingAnswerView>().toList()
        }

    private fun startTimer() {
        displayTime()
        // For example, time 30 runs for 30,000 ms with one tick per second. Each tick lowers time
        // by one without reading millisUntilFinished, and onFinish forces it to 0.
        countDownTimer = object : CountDownTimer(time.toLong() * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                time -= 1
                displayTime()
            }

            override fun onFinish() {
                time = 0
                displayTime()
                // If the countdown runs out with no answer or error, the view closes itself.
                if (!completed) {
                    close()
                }
            }
        }

        countDownTimer?.start()
    }

    internal fun displayTime() {
        // For example, 75 gives minutes 1 and seconds 15 in the composed strings; 45 shows "45"
        // with the short seconds label.
        val minutes = time / 60
        val seconds = time % 60
        if (minutes == 0) {
            timerText.text = seconds.toString()
            timerText2.text = languageContext.getString(R.string.timer_seconds_short)
        } else {
            timerText.text = languageContext.getString(R.string.timer_minutes_short_composed, minutes)
            timerText2.text = languageContext.getString(R.string.timer_seconds_short_composed, seconds)
        }
    }

    override fun setIsClosing() {
        isClosing = true;
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? {
        return AnalyticsInfo(
                "Rating",
                rating?.name
        )
    }

    override fun getID(): String {
        // Without a rating, the ID is the empty string.
        return rating?.id ?: ""
    }

    internal fun setStats() {
        val r = rating ?: return

        // The number's text becomes a BigDecimal and is rounded half up to one decimal, so 3.45
        // shows as 3.5. A null average shows 0.0.
        val average = BigDecimal((r.averageRate ?: 0.0).toString()).setScale(1, RoundingMode.HALF_UP).toDouble()
        tvStatTotal.text = average.toString()
        tvStatUser.text = r.totalPeople.toString()

        didUpdateStats(average, r.totalPeople)
    }

    /**
     * For example, 10 people and 38 points plus answer 4 gives 11 people, 42 points and an average
     * of about 3.818, shown as 3.8.
     */
    internal fun updateStats(answer: Int) {
        val r = rating ?: return
        r.totalPeople += 1
        r.totalPoints += answer
        r.averageRate = (r.totalPoints.toDouble() / r.totalPeople.toDouble())
    }

    internal fun updateInfo(rating: Rating) {
        if (isClosing) {
            return
        }
        // Data is accepted only when it reports more people than the local count, so a count
        // raised by a local answer is not lowered again.
        if (rating.totalPeople <= (this.rating?.totalPeople ?: 0)) {
            return;
        }
        this.rating?.totalPeople = rating.totalPeople
        this.rating?.totalPoints = rating.totalPoints
        this.rating?.averageRate = rating.averageRate

        // Statistics are refreshed on screen only after answering, since they are hidden before.
        if (didAnswer) {
            setStats()
        }
    }

    override fun updatePoints(info: ITGPointsInfo) {
        // For example, 12345.67 formats as "12,345.7", using the default locale's separators.
        val formatter = DecimalFormat("#,##0.#")
        val creditVal = formatter.format(info.creditPoints)
        val exPointsVal = formatter.format(info.exPoints)

        // The safe calls leave things unchanged when a points label is missing from the layout.
        tvCredits?.text = creditVal
        tvExPoints?.text = exPointsVal

        tvLevel?.text = info.level.toString();
    }

    /**
     * Setting completed lets mainButton close the error screen, and it also stops the timer's
     * finish from closing the view.
     */
    internal fun showError(repeatedAnswer: Boolean) {
        completed = true
        timerView.visibility = View.GONE
        closeIcon.visibility = View.GONE
        errorIcon.visibility = View.VISIBLE
        smallCloseButton.requestFocus()
        if (!isCustom) {
            mainButton.background = context.getDrawable(R.drawable.circle_red)
        }
        flipContainer.visibility = View.GONE
        questionContainer.visibility = View.GONE
        errorContainer.visibility = View.VISIBLE
        didShowError(repeatedAnswer)
    }

    private fun showPromotionIfNeeded(rating: Rating) {
        val promo = rating.promotion ?: return
        // A delay of zero falls back to 800 ms
        val time = if (promo.delay == 0L) { 800.toLong() } else { promo.delay }
        // TimerTask runs on a background thread, so the promotion is shown through the Activity's
        // UI thread.
        val timer = Timer("delay", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                (context as? Activity)?.runOnUiThread {
                    showPromotion(promo)
                }
            }
        }, time)
    }

    private fun preparePromotion(promotion: Promotion?) {
        promotion ?: return
        // Promotions without a smart_tv_img are skipped. A DISPLAY view starts hidden at the front
        // of mainContainer; a FLIP view goes first in flipContainer.
        promotion.smart_tv_img.takeIf { !it.isNullOrEmpty() } ?: return
        if (promotion.promotionType == PromotionType.DISPLAY) {
            val view = PromotionView(context)
            view.configure(promotion)
            view.visibility = View.GONE
            mainContainer.addView(view, 0)
            promotionView = view
        } else if (promotion.promotionType == PromotionType.FLIP) {
            val view = PromotionFlipView(context)
            view.configure(promotion)
            flipContainer.addView(view, 0)
            promotionFlipView = view
        }
    }

    internal fun showPromotion(promotion: Promotion?) {
        promotion ?: return
        // This repeats the check in preparePromotion, so only promotions that were prepared can be
        // shown.
        promotion.smart_tv_img.takeIf { !it.isNullOrEmpty() } ?: return
        if (promotion.promotionType == PromotionType.DISPLAY) {
            val view = promotionView ?: return
            view.adjustAndAnimateIn()
        } else if (promotion.promotionType == PromotionType.FLIP) {
            val view = promotionFlipView ?: return
            flipContainer.visibility = View.VISIBLE

            val anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            flipContainer.setAnimation(anim)
            flipContainer.startAnimation(anim)

            view.adjustAndAnimateIn()
            // From API 26 on, showing a flip promotion makes the answer buttons unfocusable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                container.forEach {
                    val button = (it as ITGRatingAnswerView).findViewById<ImageButton>(R.id.answerButton)
                    button.isFocusable = false
                }
            }
        }
    }

    /**
     * These hooks do nothing here; subclasses override them to react to answering, stats updates,
     * errors and loading.
     */
    open fun didAnswerRating() {
    }

    open fun didUpdateStats(average: Double, totalVotes: Int) {
    }

    open fun didShowError(repeatedAnswer: Boolean) {
    }

    open fun didLoadView() {
    }
}
