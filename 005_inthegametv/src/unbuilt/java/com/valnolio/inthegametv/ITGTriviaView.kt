/*
 * Shows one trivia question with its answer buttons and a countdown, reports the tapped answer to
 * a listener, and then shows the result and the point balance. configure builds everything: it
 * puts the answer views in a weighted row or in a horizontal scroller, then either starts the
 * timer or jumps straight to the answered state. After a tap, the host is expected to call
 * didGetAnswerResult (which goes through setAnswered and markDone) or showError. The flags
 * didAnswer, completed and needsScroll are shared by these steps and decide which container is
 * read and whether a close is allowed. An optional promotion is built in configure and shown after
 * a delay, either at the start or once the question is answered.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.children

import java.text.DecimalFormat
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Subclasses can change its look through the open hooks createAnswerView, updateTranslations,
 * didLoadView, didAnswerTrivia, didShowError and initialFocusView.
 */
open class ITGTriviaView : LinearLayout, ITGInteraction {

    interface TriviaAnswerListener {
        fun didSelectTriviaAnswer(answer: String, triviaID: String)
        fun closeInteraction(view: ViewGroup)
    }

    internal var listener: TriviaAnswerListener? = null

    /**
     * Set on the first tap, or in configure when an answer already exists; while true, further
     * taps are ignored.
     */
    internal var didAnswer = false
    /**
     * Set by setAnswered or showError; only then does a tap on mainButton close the view.
     */
    internal var completed = false
    /**
     * Set through setIsClosing; when true, close still cancels the timer but does not call
     * closeInteraction again.
     */
    internal var isClosing = false
    /**
     * Seconds left; startTimer counts it down by one on each tick.
     */
    internal var time = 30
    internal var countDownTimer: CountDownTimer? = null
    internal var trivia: Trivia? = null
    internal var needsScroll = false
    internal var promotionView: PromotionView? = null
    internal var promotionFlipView: PromotionFlipView? = null
    /**
     * Becomes false only in the constructor that gets custom = false, which inflates the default
     * layout; showError paints the red circle only in that case.
     */
    internal var isCustom = true
    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_trivia, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {

    }

    /**
     * Every constructor assigns it, and all visible text is looked up through it instead of the
     * view's own context.
     */
    internal var languageContext: Context

    /**
     * The layout must already contain every id used here, either inflated by loadLayout or
     * supplied by a subclass, before this is called.
     */
    internal fun configure(trivia: Trivia, time: Int, pointsInfo: ITGPointsInfo) {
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
        this.trivia = trivia
        val textView = findViewById<TextView>(R.id.tvQuestion)
        textView.text = trivia.question.question

        // A stored answer means the question was answered before, so the timer is skipped further
        // down.
        didAnswer = trivia.answer != null

        // For example, five answers switch to the horizontal scroller, while four stay in the
        // fixed row.
        needsScroll = trivia.question.answers.size > 4

        if (needsScroll) {
            findViewById<LinearLayout>(R.id.container).visibility = View.GONE
            findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.VISIBLE
        }

        for (answer in trivia.question.answers) {
            val answerView = createAnswerView()
            answerView.configure(answer, trivia.answer)

            answerView.findViewById<AppCompatButton>(R.id.answerButton).setOnClickListener {
                // Guards against double taps and against taps after a stored answer, so the
                // listener hears about at most one selection.
                if (didAnswer) {
                    return@setOnClickListener
                }
                didAnswer = true
                listener?.didSelectTriviaAnswer(answer.answer, trivia.question.id)
                // The spinner replaces the timer until the host calls didGetAnswerResult or
                // showError.
                findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
                findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.VISIBLE
            }

            if (needsScroll) {
                findViewById<LinearLayout>(R.id.scrollContainer).addView(answerView)
            } else {
                findViewById<LinearLayout>(R.id.container).addView(answerView)
                val layoutParams = answerView.layoutParams
                // Weight 1 on fresh params makes the answers share the row width equally.
                val lp = LayoutParams(layoutParams.width, layoutParams.height).apply {
                    weight = 1f
                }
                answerView.layoutParams = lp
            }


        }

        if (didAnswer) {
            // Passing null points makes the result text use the simple phrase, and the credit
            // points stand in as the balance.
            setAnswered(trivia.answer!!, null, pointsInfo.creditPoints)
        } else {
            startTimer()
        }

        updatePoints(pointsInfo)

        preparePromotion(trivia.question.promotion)

        // If neither condition holds, didGetAnswerResult shows the promotion after the result
        // arrives.
        if (trivia.question.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(trivia)
        }

        didLoadView()
    }

    open fun createAnswerView(): ITGTriviaAnswerView {
        return ITGTriviaAnswerView(context, false)
    }

    open fun updateTranslations() {
        findViewById<TextView>(R.id.tvError).text = languageContext.getString(R.string.error_answer)
        findViewById<TextView>(R.id.ptsText).text =
            languageContext.getString(R.string.points_short)
        findViewById<TextView>(R.id.totalText).text =
            languageContext.getString(R.string.total_points_short)
    }

    open fun didLoadView() {

    }

    constructor(context: Context?) : super(context) {
        languageContext = LanguageUtils.getContext(getContext())
    }

    constructor(context: Context?, custom: Boolean) : super(context) {
        languageContext = LanguageUtils.getContext(getContext())
        if (!custom) {
            loadLayout()
            isCustom = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        languageContext = LanguageUtils.getContext(getContext())
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        languageContext = LanguageUtils.getContext(getContext())
        initAttrs(attrs)
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        languageContext = LanguageUtils.getContext(getContext())
        initAttrs(attrs)
    }

    /**
     * Turns the server response into a TriviaAnswer for markDone; a missing pointsGiven becomes
     * 0.0, so the composed "correct" text shows 0.
     */
    internal fun didGetAnswerResult(data: AnswerTriviaResponseData, pointBalance: Double) {
        val answer = TriviaAnswer(
            "",
            data.userId,
            data.questionId,
            data.answer,
            data.correctAnswer,
            data.isCorrect
        )
        setAnswered(answer, data.pointsGiven ?: 0.0, pointBalance)
        // Skips questions that show their promotion at the start, since configure already
        // scheduled that one.
        trivia?.let { trivia ->
            if (!trivia.question.showPromotionAtStart()) {
                showPromotionIfNeeded(trivia)
            }
        }
    }

    /**
     * Also hides the timer, the spinner and the close icon, and moves focus to the small close
     * button.
     */
    internal fun setAnswered(result: TriviaAnswer, points: Double?, pointBalance: Double) {
        markDone(result, points)
        completed = true
        findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.GONE
        findViewById<ImageView>(R.id.closeIcon).visibility = View.GONE
        findViewById<ImageButton>(R.id.smallCloseButton).requestFocus()
        // The pattern keeps at most one decimal, so 1234.56 becomes "1,234.6" under an English
        // locale.
        val formatter = DecimalFormat("#,##0.#")
        findViewById<TextView>(R.id.pointsText).text = formatter.format(pointBalance)
        findViewById<LinearLayout>(R.id.pointsView).visibility = View.VISIBLE

        didAnswerTrivia()

    }

    open fun didAnswerTrivia() {

    }

    /**
     * Reads the scroll container only while scrolling and unanswered, because markDone moves the
     * remaining answers into the fixed container.
     */
    fun getAnswerViews(): List<ITGTriviaAnswerView> {
        val container =
            if (needsScroll && !didAnswer) findViewById<LinearLayout>(R.id.scrollContainer) else findViewById<LinearLayout>(
                R.id.container
            )
        val views = container.children.toList().mapNotNull { it as? ITGTriviaAnswerView }
        return views
    }

    /**
     * Removes every answer whose text matches neither the user's answer nor the correct one, so
     * one or two views stay, and then marks those with the result.
     */
    internal fun markDone(result: TriviaAnswer, points: Double?) {
        val container =
            if (needsScroll) findViewById<LinearLayout>(R.id.scrollContainer) else findViewById<LinearLayout>(
                R.id.container
            )
        val views = container.children.toList().mapNotNull { it as? ITGTriviaAnswerView }

        for (view in views) {
            // Uses tvTitle when the answer view has one, and the button text otherwise.
            val title = view.findViewById<TextView>(R.id.tvTitle)?.text
                ?: view.findViewById<AppCompatButton>(R.id.answerButton).text
            if (title != result.answer && title != result.correctAnswer.answer) {
                container.removeView(view)
                continue
            }
            view.markDone(result)

            // Plain params drop the weight, so the kept answers no longer stretch to fill the row.
            if (!needsScroll) {
                val layoutParams = view.layoutParams
                val lp = LayoutParams(layoutParams.width, layoutParams.height)
                view.layoutParams = lp
            }
        }

        if (needsScroll) {
            // Move the remaining answers out of the scroller into the fixed container
            val views = container.children.toList()
            for (view in views) {
                findViewById<LinearLayout>(R.id.scrollContainer).removeView(view)
                findViewById<LinearLayout>(R.id.container).addView(view)
            }

            // The scroller is no longer needed once at most two answers remain.
            findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.GONE
            findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
        }

        val textView = findViewById<TextView>(R.id.tvResult)
        // Moving tvResult to the end places the result text after the remaining answers.
        if (textView.parent == findViewById<LinearLayout>(R.id.container)) {
            findViewById<LinearLayout>(R.id.container).removeView(textView)
            findViewById<LinearLayout>(R.id.container).addView(textView)
        }

        if (result.isCorrect) {
            if (points != null) {
                val formatter = DecimalFormat("#,##0.#")
                val pointString = formatter.format(points)
                textView.text =
                    languageContext.getString(R.string.trivia_correct_composed, pointString)
            } else {
                textView.text = languageContext.getString(R.string.trivia_correct_simple)
            }
        } else {
            textView.text = languageContext.getString(R.string.trivia_wrong)
        }
        textView.visibility = View.VISIBLE
    }

    /**
     * This is the failure path after a tap: the question area is swapped for the error area, and
     * completed is set so that mainButton can close the view.
     */
    internal fun showError() {
        completed = true
        findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.GONE
        findViewById<ImageView>(R.id.closeIcon).visibility = View.GONE

        findViewById<ImageView>(R.id.errorIcon).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.smallCloseButton).requestFocus()
        if (!isCustom) findViewById<LinearLayout>(R.id.mainButton).background =
            context.getDrawable(R.drawable.circle_red)

        findViewById<LinearLayout>(R.id.flipContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.questionContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.errorContainer).visibility = View.VISIBLE

        didShowError()
    }



    open fun didShowError() {

    }

    fun close() {
        // Cancelling first stops onFinish from calling close a second time after a manual close.
        countDownTimer?.cancel()
        countDownTimer = null
        if (!isClosing) {
            listener?.closeInteraction(this)
        }
    }

    internal fun startFocus() {
        getInitialFocusView().requestFocus()
    }

    internal fun getInitialFocusView(): View {
        return initialFocusView(didAnswer)
    }

    /**
     * If the question is already answered, focus goes to the small close button; otherwise it goes
     * to mainButton.
     */
    open fun initialFocusView(didAnswer: Boolean): View {
        return if (didAnswer) {
            findViewById<ImageButton>(R.id.smallCloseButton)
        } else {
            findViewById<LinearLayout>(R.id.mainButton)
        }
    }

    /**
     * With time = 30 the timer runs 30 000 ms in 1 000 ms steps and decrements time on each tick;
     * onFinish forces 0 and closes the view unless it is answered or completed.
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
                if (!completed && !didAnswer) {
                    close()
                }
            }
        }
        countDownTimer?.start()
    }

    /**
     * For example, 75 gives minutes 1 and seconds 15, shown with the composed minute and second
     * strings, while 45 shows "45" with the short seconds label.
     */
    internal fun displayTime() {
        val minutes = time / 60
        val seconds = time % 60
        if (minutes == 0) {
            findViewById<TextView>(R.id.timerText).text = seconds.toString()
            findViewById<TextView>(R.id.timerText2).text =
                languageContext.getString(R.string.timer_seconds_short)
        } else {
            findViewById<TextView>(R.id.timerText).text =
                languageContext.getString(R.string.timer_minutes_short_composed, minutes)
            findViewById<TextView>(R.id.timerText2).text =
                languageContext.getString(R.string.timer_seconds_short_composed, seconds)
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? {
        val title = trivia?.question?.question
        return AnalyticsInfo(
            "Trivia",
            title,
            didAnswer
        )
    }

    /**
     * The safe calls let layouts without these text views skip the update instead of failing.
     */
    override fun updatePoints(info: ITGPointsInfo) {
        val formatter = DecimalFormat("#,##0.#")

        val creditVal = formatter.format(info.creditPoints)
        val exPointsVal = formatter.format(info.exPoints)

        findViewById<TextView>(R.id.tvCredits)?.text = creditVal
        findViewById<TextView>(R.id.tvExPoints)?.text = exPointsVal
        findViewById<TextView>(R.id.tvLevel)?.text = info.level.toString()
    }

    override fun getID(): String {
        // Returns an empty id until configure has stored a trivia.
        return trivia?.question?.id ?: ""
    }

    private fun showPromotionIfNeeded(trivia: Trivia) {
        trivia.question.promotion?.let { promotion ->
            val delay = if (promotion.delay * 1000 == 0) 800 else promotion.delay * 1000
            Timer("delay", false).schedule(delay.toLong()) {
                // The Timer fires on its own thread, so post moves showPromotion back onto the
                // view's UI thread.
                post { showPromotion(promotion) }
            }
        }
    }

    /**
     * A display promotion is added hidden at the top of mainContainer; a flip promotion goes into
     * flipContainer; any other viewType is ignored.
     */
    private fun preparePromotion(promotion: Promotion?) {
        if (promotion == null) {
            return
        }
        if (promotion.viewType == "display") {
            val promoView = PromotionView(context).apply {
                configure(promotion)
                visibility = View.GONE
                this@ITGTriviaView.findViewById<LinearLayout>(R.id.mainContainer).addView(this, 0)
            }
            promotionView = promoView
        } else if (promotion.viewType == "flip") {
            val promoView = PromotionFlipView(context).apply {
                configure(promotion)
                this@ITGTriviaView.findViewById<LinearLayout>(R.id.flipContainer).addView(this, 0)
            }
            promotionFlipView = promoView
        }
    }

    private fun showPromotion(promotion: Promotion?) {
        if (promotion == null) {
            return
        }
        if (promotion.viewType == "display") {
            // Returns quietly if preparePromotion built no view for this type.
            promotionView?.adjustAndAnimateIn() ?: return
        } else if (promotion.viewType == "flip") {
            promotionFlipView ?: return
            findViewById<LinearLayout>(R.id.flipContainer).visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(context, R.anim.fade_in).apply {
                findViewById<LinearLayout>(R.id.flipContainer).animation = this
                findViewById<LinearLayout>(R.id.flipContainer).startAnimation(this)
            }
            promotionFlipView?.adjustAndAnimateIn()

            // From API 26, the answer buttons in the fixed container and the scroller are made
            // non-focusable while the flip promotion is visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                findViewById<LinearLayout>(R.id.container).children.mapNotNull { it as? ITGTriviaAnswerView }
                    .forEach {
                        it.findViewById<AppCompatButton>(R.id.answerButton).isFocusable = false
                    }
                findViewById<HorizontalScrollView>(R.id.scroller).isFocusable = false
            }
        }
    }

}
