/*
 * Shows one rating question as a row of numbered answer buttons, with a countdown, the vote
 * average and count, point totals and an optional promotion, and reports the chosen value to a
 * listener. A layout with the expected ids must be in place, from loadLayout or a subclass, before
 * configure runs, because configure finds every widget by id. configure builds one answer view per
 * option, then either starts the timer or goes straight to the answered state. A click records the
 * vote in the shared Rating object, redraws the stats and schedules the promotion, and updateInfo
 * later merges newer totals into that same object. The open hooks let subclasses supply their own
 * answer views, focus target, texts and reactions.
 */
package com.valnolio.inthegametv

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Timer

open class ITGRatingView : LinearLayout, ITGInteraction {
    /**
     * didSelectRatingAnswer receives the 1-based option value and the rating id, and
     * closeInteraction receives this view so the listener can remove it.
     */
    interface RatingAnswerListener {
        fun didSelectRatingAnswer(answer: Int, ratingID: String)
        fun closeInteraction(view: ViewGroup)
    }

    internal var listener: RatingAnswerListener? = null
    /**
     * Once set, further answer clicks are ignored.
     */
    internal var didAnswer: Boolean = false
    /**
     * When true, mainButton closes the view and the countdown's end no longer closes it.
     */
    internal var completed: Boolean = false
    /**
     * Set through setIsClosing; it stops close from calling the listener and makes updateInfo
     * ignore new data.
     */
    internal var isClosing = false
    /**
     * Seconds left on the countdown; onTick lowers it by one and displayTime formats it.
     */
    internal var time: Int = 30
    internal var countDownTimer: CountDownTimer? = null
    /**
     * Picasso keeps only a weak reference to a Target, so this field keeps the target alive until
     * the image arrives.
     */
    internal var imageTarget: Target? = null

    internal var rating: Rating? = null
    internal var promotionView: PromotionView? = null
    internal var promotionFlipView : PromotionFlipView? = null
    /**
     * Stays true unless the (context, false) constructor inflated the default layout; showError
     * recolours mainButton only for that default layout.
     */
    internal var isCustom = true
    internal var languageContext: Context

    /**
     * With custom false the default view_rating layout is inflated into this view; with true, a
     * subclass has to add a layout with the same ids itself.
     */
    constructor(context: Context?, custom: Boolean) : super(context) {
        // languageContext is non-null and has no initializer, so each constructor must assign it;
        // its strings are used for the timer and error texts.
        languageContext = getContext()?.let { LanguageUtils.getContext(it) }!!
        if (!custom) {
            loadLayout()
            isCustom = false
        }
    }

    constructor(context: Context?) : super(context) {
       languageContext = getContext()?.let { LanguageUtils.getContext(it) }!!
    }

    internal fun loadLayout() {
        inflate(context, R.layout.view_rating, this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        languageContext = getContext()?.let { LanguageUtils.getContext(it) }!!
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        languageContext = getContext()?.let { LanguageUtils.getContext(it) }!!
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyle: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyle, defStyleRes) {
        languageContext = getContext()?.let { LanguageUtils.getContext(it) }!!
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {

    }

    @SuppressLint("SetTextI18n")
    internal fun configure(rating: Rating, previousAnswer: String?, time: Int, pointsInfo: ITGPointsInfo) {
        // Before the view is completed, clicks on mainButton do nothing.
        findViewById<LinearLayout>(R.id.mainButton).setOnClickListener {
            if (completed) {
                close()
            }
        }

        findViewById<ImageButton>(R.id.smallCloseButton).setOnClickListener {
            close()
        }

        updateTranslations()

        tag = System.currentTimeMillis()
        this.time = time
        this.rating = rating
        findViewById<TextView>(R.id.tvTitle).text = rating.name
        findViewById<TextView>(R.id.tvQuestion).text = rating.description

        // A missing or non-numeric previous answer counts as not answered.
        val previous: Int? = previousAnswer?.toIntOrNull()
        didAnswer = previous != null

        val hasImage = !rating.icon.isNullOrBlank()

        // Options run from 1 to optionsCount; for example, with a previous answer of 3 and 5
        // options, buttons 1 to 3 start green and 4 and 5 do not.
        for (i in 1..rating.optionsCount) {
            val isGreen = i <= (previous ?: 0)
            val v = createAnswerView()
            v.configure(isGreen, !hasImage, i, didAnswer)
            // markDone reads this tag back as an Int to decide which buttons turn green.
            v.tag = i
            v.findViewById<ImageButton>(R.id.answerButton).setOnClickListener {
                if (didAnswer) return@setOnClickListener
                didAnswer = true
                markDone(i)
                listener?.didSelectRatingAnswer(i, rating.id)
                // The local totals are updated before setStats so that the shown average already
                // includes this vote.
                updateStats(i)
                setStats()
                findViewById<LinearLayout>(R.id.statsContainer).visibility = View.VISIBLE
                completed = true
                findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
                findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.smallCloseButton).requestFocus()
                // If the promotion was already scheduled at start, it is not scheduled a second
                // time here.
                if (!rating.showPromotionAtStart()) {
                    showPromotionIfNeeded(rating)
                }
                didAnswerRating()
            }
            findViewById<LinearLayout>(R.id.container).addView(v)
            val params = v.layoutParams
            // A weight of 1 on each answer view spreads the options evenly across the row while
            // keeping the inflated width and height.
            v.layoutParams = LayoutParams(params.width, params.height, 1f)
        }
        // A view that was answered earlier skips the countdown and opens directly in its closable
        // state.
        if (didAnswer) {
            completed = true
            findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
            findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE
            didAnswerRating()
        } else {
            startTimer()
        }
        preparePromotion(rating.promotion)
        updatePoints(pointsInfo)
        if (rating.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(rating)
        }
        findViewById<LinearLayout>(R.id.statsContainer).visibility = if (didAnswer) View.VISIBLE else View.GONE
        setStats()
        if (hasImage) {
            // The icon value is appended to a fixed base address, and RatingImageTarget receives
            // the loaded bitmap.
            val image = "https://media.example" + rating.icon
            imageTarget = RatingImageTarget(this)
            Picasso.get().load(image).into(imageTarget!!)
        }
        didLoadView()
    }

    /**
     * Shrinks an image to fit a square box without ever enlarging it; for example, a 400x200 image
     * with a max of 100 gives a ratio of 0.25 and a 100x50 result, while a ratio of 1 or more
     * returns the original bitmap.
     */
    fun scaleDown(realImage: Bitmap, maxImageSize: Float, filter: Boolean): Bitmap? {
        val ratio = Math.min(
            maxImageSize / realImage.width,
            maxImageSize / realImage.height
        )
        if (ratio >= 1.0) {
            return realImage
        }
        val width = Math.round(ratio.toFloat() * realImage.width)
        val height = Math.round(ratio.toFloat() * realImage.height)
        val newBitmap = Bitmap.createScaledBitmap(
            realImage, width,
            height, filter
        )
        return newBitmap
    }

    open fun createAnswerView(): ITGRatingAnswerView {
        val v = ITGRatingAnswerView(context, false)
        return v
    }

    open fun updateTranslations() {
        findViewById<TextView>(R.id.tvError).text = languageContext.getString(R.string.error_answer)
    }

    open fun didAnswerRating() {

    }

    /**
     * Redraws every option as completed; options up to and including the given value turn green.
     */
    internal fun markDone(value: Int) {
        val con = findViewById<LinearLayout>(R.id.container)
        con.children.forEach {
            val tag = (it.tag as Int)
            val isGreen = tag <= value
            (it as ITGRatingAnswerView).markCompleted(isGreen)
        }
    }

    /**
     * The timer is cancelled first so that its onFinish cannot call close again, and the listener
     * is told only if setIsClosing has not been called.
     */
    fun close() {
        countDownTimer?.cancel()
        countDownTimer = null
        if (!isClosing) {
            listener?.closeInteraction(this)
        }
    }

    fun startFocus() {
        initialFocusView.requestFocus()
    }

    internal val initialFocusView: View
        get() = initialFocusView(didAnswer)

    /**
     * Before an answer, focus goes to the main button; after an answer, it goes to the small close
     * button.
     */
    open fun initialFocusView(didAnswer: Boolean): View {
        return if (didAnswer) {
            findViewById<ImageButton>(R.id.smallCloseButton)
        } else {
            findViewById<LinearLayout>(R.id.mainButton)
        }
    }

    fun getAnswerViews(): List<ITGRatingAnswerView> {
        // Children that are not answer views are skipped.
        return findViewById<LinearLayout>(R.id.container).children
            .mapNotNull { it as? ITGRatingAnswerView }
            .toList()
    }

    /**
     * For example, a time of 30 gives a 30000 ms timer that ticks once a second. displayTime runs
     * first so the starting value shows before the first tick, and the displayed value comes from
     * the view's own counter rather than millisUntilFinished.
     */
    private fun startTimer() {
        displayTime()
        countDownTimer = object : CountDownTimer(time.toLong() * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                time -= 1
                displayTime()
            }

            override fun onFinish() {
                time = 0
                displayTime()
                // On timeout the view closes only if no answer or error has completed it.
                if (!completed) {
                    close()
                }
            }
        }.start()
    }

    /**
     * For example, 45 seconds shows "45" next to the short seconds label, and 75 seconds shows 1
     * through the composed minutes string and 15 through the composed seconds string.
     */
    internal fun displayTime() {
        val minutes = time / 60
        val seconds = time % 60
        if (minutes == 0) {
            findViewById<TextView>(R.id.timerText).text = seconds.toString()
            findViewById<TextView>(R.id.timerText2).text = languageContext.getString(R.string.timer_seconds_short)
        } else {
            findViewById<TextView>(R.id.timerText).text = languageContext.getString(R.string.timer_minutes_short_composed, minutes)
            findViewById<TextView>(R.id.timerText2).text = languageContext.getString(R.string.timer_seconds_short_composed, seconds)
        }
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? {
        return AnalyticsInfo("Rating", rating?.name, didAnswer)
    }

    override fun setIsClosing() {
        isClosing = true
    }

    override fun getID(): String {
        // Returns an empty id until configure has stored a rating.
        return rating?.id ?: ""
    }

    @SuppressLint("SetTextI18n")
    internal fun setStats() {
        if (rating == null) return
        val rating = rating!!
        // A missing average counts as 0. Rounding the decimal string instead of the binary double
        // makes 3.45 round half up to 3.5.
        val averageRate: Double = rating.averageRate ?: 0.0
        val d = averageRate.toDouble()
        val average = BigDecimal(d.toString())
            .setScale(1, RoundingMode.HALF_UP)
            .toDouble()
        findViewById<TextView>(R.id.tvStatTotal).text = average.toString()
        findViewById<TextView>(R.id.tvStatUser).text = rating.totalPeople.toString()

        didUpdateStats(average.toDouble(), rating.totalPeople)
    }

    /**
     * For example, with 4 voters and 14 points, an answer of 5 gives 5 voters, 19 points and an
     * average of 3.8.
     */
    internal fun updateStats(answer: Int) {
        if (rating == null) return
        val rating = rating!!
        rating.totalPeople++
        rating.totalPoints += answer
        rating.averageRate = rating.totalPoints.toDouble()/rating.totalPeople.toDouble()
    }

    open fun didUpdateStats(average: Double, totalVotes: Int) {
    }

    internal fun updateInfo(rating: Rating) {
        if (this.isClosing) return
        // A snapshot with no more voters than the local copy is ignored, so it cannot undo a vote
        // already counted locally.
        if (rating.totalPeople <= (this.rating?.totalPeople ?: 0)) return
        this.rating?.totalPeople = rating.totalPeople
        this.rating?.totalPoints = rating.totalPoints
        this.rating?.averageRate = rating.averageRate
        // The stats stay hidden until an answer is given, so they are redrawn only then.
        if (didAnswer) {
            setStats()
        }
    }

    override fun updatePoints(info: ITGPointsInfo) {
        // In an English locale, 1234.56 formats as "1,234.6" and 5.0 as "5". The safe calls allow
        // layouts that lack these fields.
        val formatter = DecimalFormat("#,##0.#")
        val creditVal = formatter.format(info.creditPoints)
        val exPointsVal = formatter.format(info.exPoints)
        findViewById<TextView>(R.id.tvCredits)?.text = creditVal
        findViewById<TextView>(R.id.tvExPoints)?.text = exPointsVal
        findViewById<TextView>(R.id.tvLevel)?.text = info.level.toString()
    }

    internal fun showError(repeatedAnswer: Boolean) {
        // Setting completed lets mainButton close the view and keeps the countdown from closing
        // it; the question and promotion areas are replaced by the error area.
        completed = true
        findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
        findViewById<ImageView>(R.id.closeIcon).visibility = View.GONE
        findViewById<ImageView>(R.id.errorIcon).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.smallCloseButton).requestFocus()
        if (!isCustom) {
            findViewById<LinearLayout>(R.id.mainButton).background = context.getDrawable(R.drawable.circle_red)
        }
        findViewById<LinearLayout>(R.id.flipContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.questionContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.errorContainer).visibility = View.VISIBLE
        didShowError(repeatedAnswer)
    }

    open fun didShowError(repeatedAnswer: Boolean) {

    }

    private fun showPromotionIfNeeded(rating: Rating) {
        rating.promotion?.let {
            // The promotion's delay is given in seconds; a delay of 0 becomes 800 ms. The task
            // runs on the Timer's own background thread.
            var delay = it.delay * 1000
            if (delay == 0) delay = 800
            val timer = Timer("delay", false)
            timer.schedule(PromotionDelayTask(this, it), delay.toLong())
        }
    }

    private fun preparePromotion(promotion: Promotion?) {
        // Nothing is prepared without a smart TV image or for any viewType other than display or
        // flip. The display view starts hidden at the top of mainContainer.
        if (promotion == null || promotion.smart_tv_img.isNullOrEmpty()) return
        if (promotion.viewType == "display") {
            val view = PromotionView(context)
            view.configure(promotion)
            view.visibility = View.GONE
            findViewById<LinearLayout>(R.id.mainContainer).addView(view, 0)
            promotionView = view
        } else if (promotion.viewType == "flip") {
            val fview = PromotionFlipView(context)
            fview.configure(promotion)
            findViewById<LinearLayout>(R.id.flipContainer).addView(fview, 0)
            promotionFlipView = fview
        }
    }

    fun showPromotion(promotion: Promotion?) {
        // This only animates views that preparePromotion created; if that view is missing, the
        // call returns without doing anything.
        if (promotion == null || promotion!!.smart_tv_img.isNullOrEmpty()) return
        if (promotion.viewType == "display") {
            if (promotionView == null) return
            promotionView!!.adjustAndAnimateIn()
        }
        else if (promotion.viewType == "flip") {
            if (promotionFlipView == null) return
            findViewById<LinearLayout>(R.id.flipContainer).visibility = View.VISIBLE
            val anim = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            findViewById<LinearLayout>(R.id.flipContainer).setAnimation(anim)
            findViewById<LinearLayout>(R.id.flipContainer).startAnimation(anim)
            promotionFlipView!!.adjustAndAnimateIn()

            // Answer buttons stop taking focus while the flip promotion is shown
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val con = findViewById<LinearLayout>(R.id.container)
                con.children.forEach {
                    val button = (it as ITGRatingAnswerView).findViewById<ImageButton>(R.id.answerButton)
                    button.isFocusable = false
                }
            }
        }
    }

    open fun didLoadView() {

    }
}
