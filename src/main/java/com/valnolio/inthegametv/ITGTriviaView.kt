/*
 * Shows one trivia question with its answer buttons, a countdown, points and an optional
 * promotion. configure fills the layout, adds one answer view per option, then either starts the
 * timer or, if the trivia already holds an answer, jumps straight to the result state. A tap
 * reports the choice through TriviaAnswerListener and shows a spinner. The host then calls
 * didGetAnswerResult or showError, which set completed so the main button closes the view.
 * Promotion views are built hidden during configure and revealed after a delay, either at start or
 * once the result arrives.
 */
package com.valnolio.inthegametv

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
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
import com.valnolio.inthegametv.interaction.AnalyticsInfo
import com.valnolio.inthegametv.network.AnswerTriviaResponseData
import com.valnolio.inthegametv.network.Promotion
import com.valnolio.inthegametv.network.PromotionType
import com.valnolio.inthegametv.network.Trivia
import com.valnolio.inthegametv.network.TriviaAnswer
import com.valnolio.inthegametv.utils.LanguageUtils

/**
 * The flags below are shared by the click handlers, the timer and the result methods. didAnswer
 * blocks further taps. completed lets the main button close the view. isClosing stops close from
 * calling the listener.
 */
@SuppressLint("ViewConstructor")
internal open class ITGTriviaView : LinearLayout, ITGInteraction {

    /**
     * Receives the chosen answer and close requests. While it is null, taps and closing only
     * change this view's own state.
     */
    internal var listener: TriviaAnswerListener? = null

    internal var didAnswer = false
    internal var completed = false
    internal var isClosing = false
    /**
     * Seconds left on the countdown. configure replaces the default, each timer tick lowers it by
     * one, and onFinish forces it to 0.
     */
    internal var time = 30
    internal var countDownTimer: CountDownTimer? = null
    internal var trivia: Trivia? = null
    /**
     * True when a question has more than four answers. The answer views then go into
     * scrollContainer inside the horizontal scroller instead of the plain container.
     */
    internal var needsScroll = false
    internal var promotionView: PromotionView? = null
    internal var promotionFlipView: PromotionFlipView? = null
    /**
     * Stays true unless the (context, false) constructor inflated the built-in layout. showError
     * recolours the main button only when it is false.
     */
    internal var isCustom = true
    /**
     * Every string lookup goes through this context, which comes from LanguageUtils.getContext,
     * not through the view's own context.
     */
    internal var languageContext: Context = LanguageUtils.getContext(context)

    // MARK: - Views

    constructor(context: Context?): super(context)

    /**
     * Passing false inflates view_trivia into this view. Every other path leaves the view empty,
     * so the layout that configure searches by id must be supplied some other way.
     */
    constructor(context: Context?, custom: Boolean): super(context) {
        if (!custom) {
            loadLayout()
            isCustom = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    /**
     * Inflates with attachToRoot set to true, so the layout's views become children of this
     * LinearLayout.
     */
    internal fun loadLayout() {
        // Load general layout
        LayoutInflater.from(context).inflate(R.layout.view_trivia, this, true)
    }

    private fun initAttrs(attributeSet: AttributeSet?) {
    }

    /**
     * Call once, after the layout exists. Answer views are added before setAnswered or startTimer,
     * because setAnswered prunes them. The promotion views are prepared before
     * showPromotionIfNeeded, which relies on them.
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

        // Stores the configuration time, in milliseconds since the epoch, as the view tag.
        tag = System.currentTimeMillis()
        this.time = time

        this.trivia = trivia

        findViewById<TextView>(R.id.tvQuestion).text = trivia.question.question

        // A trivia that already carries an answer skips the countdown and goes straight to the
        // result state further down.
        didAnswer = trivia.answer != null

        // With five answers the scroller is used. With four or fewer, the plain container is used
        // and the answers share its width.
        needsScroll = trivia.question.answers.count() > 4

        if (needsScroll) {
            findViewById<LinearLayout>(R.id.container).visibility = View.GONE
            findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.VISIBLE
        }

        for (answer in trivia.question.answers) {
            val answerView = createAnswerView()

            answerView.configure(answer, trivia.answer)

            // Only the first tap counts, because didAnswer stays true from then on. The spinner
            // stays until didGetAnswerResult or showError hides it.
            answerView.findViewById<AppCompatButton>(R.id.answerButton).setOnClickListener {
                if (didAnswer) {
                    return@setOnClickListener
                }

                didAnswer = true

                listener?.didSelectTriviaAnswer(answer.answer, trivia.question.id)

                findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE

                findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.VISIBLE
            }

            if (needsScroll) {
                findViewById<LinearLayout>(R.id.scrollContainer).addView(answerView)
            } else {
                findViewById<LinearLayout>(R.id.container).addView(answerView)
                val params = answerView.layoutParams
                // A weight of 1.0 gives each answer an equal share of the container's width.
                // markDone later swaps these params for unweighted ones.
                val LL = LayoutParams(params.width, params.height, 1.0f)
                answerView.layoutParams = LL
            }
        }

        if (didAnswer) {
            // The credit points stand in for the total, and points is null, so a correct answer
            // shows the simple message with no points.
            setAnswered(trivia.answer!!, null, pointsInfo.creditPoints)
        } else {
            // Start timer
            startTimer()
        }

        updatePoints(pointsInfo)

        preparePromotion(trivia.question.promotion)

        // When the promotion is not meant for the start and the trivia is unanswered,
        // didGetAnswerResult shows it after the result instead.
        if (trivia.question.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(trivia)
        }

        didLoadView()
    }

    open fun createAnswerView(): ITGTriviaAnswerView {
        val answerView = ITGTriviaAnswerView(context, false)

        return answerView
    }

    open fun updateTranslations() {
        findViewById<TextView>(R.id.tvError).text = languageContext.getString(R.string.error_answer)

        findViewById<TextView>(R.id.ptsText).text = languageContext.getString(R.string.points_short)
        findViewById<TextView>(R.id.totalText).text = languageContext.getString(R.string.total_points_short)
    }

    /**
     * Turns the server result into a TriviaAnswer with an empty first argument. If pointsGiven is
     * missing, 0.0 is used, so a correct answer then shows the composed message with "0".
     */
    internal fun didGetAnswerResult(answerResult: AnswerTriviaResponseData, totalPoints: Double) {
        val triviaAnswer = TriviaAnswer("",
                answerResult.userId,
                answerResult.questionId,
                answerResult.answer,
                answerResult.correctAnswer,
                answerResult.isCorrect)

        setAnswered(triviaAnswer, answerResult.pointsGiven ?: 0.0, totalPoints)

        if (trivia?.question?.showPromotionAtStart() == false) {
            trivia?.let {
                showPromotionIfNeeded(it)
            }
        }
    }

    /**
     * Shared by the fresh-answer and already-answered paths. It prunes and labels the answers,
     * hides the timer, spinner and close icon, moves focus to the small close button and shows the
     * total.
     */
    internal fun setAnswered(answer: TriviaAnswer, points: Double?, totalPoints: Double) {
        markDone(answer, points)

        completed = true

        findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE

        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.GONE

        findViewById<ImageView>(R.id.closeIcon).visibility = View.GONE

        findViewById<ImageButton>(R.id.smallCloseButton).requestFocus()

        // "#,##0.#" keeps at most one decimal and groups thousands: 1234.56 becomes "1,234.6" and
        // 12.0 becomes "12".
        val formatter = DecimalFormat("#,##0.#")
        findViewById<TextView>(R.id.pointsText).text = formatter.format(totalPoints)
        findViewById<LinearLayout>(R.id.pointsView).visibility = View.VISIBLE

        didAnswerTrivia()
    }

    /**
     * Picks the container that holds the answer views. Before answering, with more than four
     * answers they are in scrollContainer; otherwise they are in container.
     */
    fun getAnswerViews(): List<ITGTriviaAnswerView> {
        val currentContainer = if (needsScroll && !didAnswer) findViewById<LinearLayout>(R.id.scrollContainer) else findViewById<LinearLayout>(R.id.container)
        return currentContainer.children.mapNotNull { it as? ITGTriviaAnswerView }.toList()
    }

    /**
     * Keeps only the views whose text matches the user's answer or the correct answer, and removes
     * the rest. A right answer leaves one view and a wrong one leaves two. It then shows the
     * result text under them.
     */
    internal fun markDone(answerResult: TriviaAnswer, points: Double?) {
        val currentContainer = if (needsScroll) findViewById<LinearLayout>(R.id.scrollContainer) else findViewById<LinearLayout>(R.id.container)
        // toList copies the children, so removing views from the container inside the loop doesn't
        // upset the iteration.
        val list = currentContainer.children.mapNotNull { it as? ITGTriviaAnswerView }.toList()
        for (view in list) {
            val answer: CharSequence?
            val textView = view.findViewById<TextView>(R.id.tvTitle)
            // The tvTitle text is compared when the answer view has one; otherwise the button
            // label is used.
            if (textView != null && textView.text != null) {
                answer = textView.text
            } else {
                answer = view.findViewById<AppCompatButton>(R.id.answerButton).text
            }
            if (answer == answerResult.answer || answer == answerResult.correctAnswer.answer) {
                view.markDone(answerResult)

                if (!needsScroll) {
                    val params = view.layoutParams
                    // Swapping in params without a weight lets the one or two kept views shrink to
                    // their natural width.
                    val LL = LayoutParams(params.width, params.height)
                    view.layoutParams = LL
                }

                continue
            }

            currentContainer.removeView(view)
        }

        // The kept views move from the scroller into the plain container, and the two swap
        // visibility, so the result always appears in container.
        if (needsScroll) {
            val moveList = currentContainer.children.toList()
            for (view in moveList) {
                findViewById<LinearLayout>(R.id.scrollContainer).removeView(view)
                findViewById<LinearLayout>(R.id.container).addView(view)
            }
            findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.GONE
            findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
        }

        val textView = findViewById<TextView>(R.id.tvResult)

        // Removing tvResult and adding it again puts it last, after the kept answers.
        if (textView.parent == findViewById<LinearLayout>(R.id.container)) {
            findViewById<LinearLayout>(R.id.container).removeView(textView)
            findViewById<LinearLayout>(R.id.container).addView(textView)
        }

        // A correct answer with 5 points reads trivia_correct_composed with "5". A correct answer
        // with null points uses the simple message. A wrong answer always uses trivia_wrong.
        if (answerResult.isCorrect) {
            if (points != null) {
                val formatter = DecimalFormat("#,##0.#")
                val pointString = formatter.format(points)

                textView.text = languageContext.getString(R.string.trivia_correct_composed, pointString)
            } else {
                textView.text = languageContext.getString(R.string.trivia_correct_simple)
            }
        } else {
            textView.text = languageContext.getString(R.string.trivia_wrong)
        }

        textView.visibility = View.VISIBLE
    }

    /**
     * Hides the timer, spinner, question and flip promotion and shows the error container.
     * completed is set, so the main button now closes the view. repeatedAnswer only reaches the
     * didShowError hook.
     */
    internal fun showError(repeatedAnswer: Boolean) {
        completed = true

        findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE

        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.GONE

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

    open fun didAnswerTrivia() {}

    open fun didShowError(repeatedAnswer: Boolean) {}

    // Will be called when all views are created and added
    open fun didLoadView() {}

    // MARK: - Interface

    fun close() {
        // Cancelling the timer first keeps onFinish from calling close again. Until the host calls
        // setIsClosing, each call asks the listener to close this view.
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
     * Before an answer, focus goes to the main button. After one, it goes to the small close
     * button, because the answers are no longer the target. Subclasses may return a different
     * view.
     */
    open fun initialFocusView(didAnswer: Boolean): View {
        if (didAnswer) {
            return findViewById<ImageButton>(R.id.smallCloseButton)
        }

        return findViewById<LinearLayout>(R.id.mainButton)
    }

    // MARK: - Private methods

    private fun startTimer() {
        // Draws the starting value before the first tick arrives.
        displayTime()

        // Runs for time × 1000 ms with one-second ticks, so 30 gives a 30-second countdown. When
        // it finishes, the view closes only if no answer was chosen and no result or error
        // arrived.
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
     * 75 seconds gives minutes 1 and seconds 15, written with the two composed strings. 45 seconds
     * shows "45" followed by the short seconds label.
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

    // MARK: - ITGInteraction conformation

    override fun setIsClosing() {
        // After this, close still cancels the timer but no longer calls the listener.
        isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo? {
        // Labels the interaction "Trivia" and attaches the question text, which is null before
        // configure.
        return AnalyticsInfo("Trivia", this.trivia?.question?.question)
    }

    /**
     * The safe calls skip any of these views that the layout lacks, because findViewById then
     * returns null.
     */
    override fun updatePoints(info: ITGPointsInfo) {
        val pointsFormatter = DecimalFormat("#,##0.#")
        val credits = pointsFormatter.format(info.creditPoints)
        val exPoints = pointsFormatter.format(info.exPoints)

        findViewById<TextView>(R.id.tvCredits)?.text = credits
        findViewById<TextView>(R.id.tvExPoints)?.text = exPoints

        findViewById<TextView>(R.id.tvLevel)?.text = info.level.toString()
    }

    override fun getID(): String {
        // Returns an empty string until configure has stored a trivia.
        return trivia?.question?.id ?: ""
    }

    /**
     * Each call starts a new non-daemon Timer whose task runs on a background thread. The task
     * hands showPromotion to the UI thread through the Activity. If the context is not an
     * Activity, nothing is shown.
     */
    private fun showPromotionIfNeeded(trivia: Trivia) {
        trivia.question.promotion?.let { promotion ->
            // The delay is in milliseconds; 0 falls back to 800 ms.
            var time = promotion.delay

            if (time == 0L) {
                time = 800
            }

            val timer = Timer("delay", false)

            timer.schedule(time.toLong()) {
                (context as? Activity)?.let {
                    it.runOnUiThread {
                        this@ITGTriviaView.let {
                            showPromotion(promotion)
                        }
                    }
                }
            }
        }
    }

    private fun preparePromotion(promotion: Promotion?) {
        promotion ?: return

        // A "display" promotion is added hidden at the top of mainContainer. A "flip" promotion
        // goes into flipContainer. Any other type creates nothing, and showPromotion then does
        // nothing.
        if (promotion.promotionType == PromotionType.DISPLAY) {
            val promotionView = PromotionView(context)

            promotionView.configure(promotion)

            // Starts hidden and stays that way until showPromotion calls adjustAndAnimateIn on it.
            promotionView.visibility = View.GONE

            findViewById<LinearLayout>(R.id.mainContainer).addView(promotionView, 0)

            this.promotionView = promotionView
        } else if (promotion.promotionType == PromotionType.FLIP) {
            val promotionFlipView = PromotionFlipView(context)

            promotionFlipView.configure(promotion)

            findViewById<LinearLayout>(R.id.flipContainer).addView(promotionFlipView, 0)

            this.promotionFlipView = promotionFlipView
        }
    }

    /**
     * Does nothing if preparePromotion built no view of the matching type. For a flip promotion,
     * it fades in flipContainer before animating the promotion view.
     */
    private fun showPromotion(promotion: Promotion?) {
        promotion ?: return

        if (promotion.promotionType == PromotionType.DISPLAY) {
            promotionView?.adjustAndAnimateIn() ?: return
        } else if (promotion.promotionType == PromotionType.FLIP) {
            promotionFlipView?: return

            findViewById<LinearLayout>(R.id.flipContainer).visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            findViewById<LinearLayout>(R.id.flipContainer).animation = animation
            findViewById<LinearLayout>(R.id.flipContainer).startAnimation(animation)

            promotionFlipView?.adjustAndAnimateIn()

            // On API 26 and later, the answer buttons in container and the scroller are made
            // non-focusable. Answer views still inside scrollContainer keep their focusability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                findViewById<LinearLayout>(R.id.container).children.mapNotNull { it as? ITGTriviaAnswerView }.toList().let {
                    for (view in it) {
                        view.findViewById<AppCompatButton>(R.id.answerButton).isFocusable = false
                    }
                }

                findViewById<HorizontalScrollView>(R.id.scroller).isFocusable = false
            }
        }
    }

    // MARK: - Listener

    interface TriviaAnswerListener {
        /**
         * Receives the chosen answer text and the question id. closeInteraction receives this view
         * as the one to close.
         */
        fun didSelectTriviaAnswer(answer: String, triviaID: String)

        fun closeInteraction(view: ViewGroup)
    }
}
