package com.valnolio.inthegametv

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
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.children

import java.text.DecimalFormat
import java.util.Timer

import kotlin.concurrent.schedule
import com.valnolio.inthegametv.interaction.AnalyticsInfo
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.Promotion
import com.valnolio.inthegametv.network.PromotionType
import com.valnolio.inthegametv.utils.LanguageUtils

open class ITGPollView: LinearLayout, ITGInteraction {
    constructor(context: Context?) : super(context) {
        // The non-null languageContext has no initializer, so every constructor must set it before
        // any string lookup.
        languageContext = LanguageUtils.getContext(this.context)
    }
    constructor(context: Context?, custom: Boolean) : super(context) {
        languageContext = LanguageUtils.getContext(this.context)
        // Only custom == false inflates view_poll. The other constructors inflate nothing, and
        // isCustom stays true.
        if (!custom) {
            loadLayout()
            isCustom = false
        }
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        languageContext = LanguageUtils.getContext(this.context)
        initAttrs(attrs)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        languageContext = LanguageUtils.getContext(this.context)
        initAttrs(attrs)
    }
    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        languageContext = LanguageUtils.getContext(this.context)
        initAttrs(attrs)
    }

    internal var listener: PollAnswerListener? = null
    internal var didAnswer = false
    internal var didEnd = false
    internal var completed = false
    internal var isClosing = false
    internal var time = 30
    internal var totalVotes = 0
    internal var countDownTimer: CountDownTimer? = null
    internal var poll: Poll? = null
    internal var needsScroll = false
    internal var promotionView: PromotionView? = null
    internal var promotionFlipView: PromotionFlipView? = null
    internal var isCustom = true
    // Setup for localization
    internal var languageContext: Context

    internal fun loadLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_poll, this, true)
    }
    private fun initAttrs(attrs: AttributeSet?) { }
    internal fun configure(poll: Poll, previousAnswer: String?, time: Int, pointsInfo: ITGPointsInfo) {
        // setup the initial interaction handler
        this.findViewById<LinearLayout>(R.id.mainButton).setOnClickListener{ if (completed) close() }
        this.findViewById<ImageButton>(R.id.smallCloseButton).setOnClickListener{ close() }
        updateTranslations()

        // store the when we first configured it
        tag = System.currentTimeMillis()
        // Initialize the state
        // time config
        this.time = time
        this.poll = poll
        // Any previous answer means the user already voted, so the answers open showing results.
        didAnswer = previousAnswer != null
        // Any status other than "active" counts as ended.
        didEnd = poll.status != "active"

        // set the question
        val closedString = languageContext.getString(R.string.poll_closed)
        this.findViewById<TextView>(R.id.tvQuestion).text = poll.question + if (didEnd) " [$closedString]" else ""

        // calculate total votes
        if (!poll.answers.isNullOrEmpty()) {
            // reduce throws on an empty list, so the guard is needed; totals 3, 5 and 2 give 10,
            // and an empty list leaves totalVotes at 0.
            totalVotes = poll.answers.map { it.totals }.reduce { acc, i -> acc + i }
        }

        // detect we need a scroll
        needsScroll = poll.answers.count() > 4
        if (needsScroll) {
            // setup the scroll view
            this.findViewById<LinearLayout>(R.id.container).visibility = View.GONE
            this.findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.VISIBLE
        }

        // create a button for each answer
        for (answer in poll.answers) {
            // create answer
            val answerView = createAnswerView()
            // The third argument shows results right away when the user already answered or the
            // poll has ended.
            answerView.configure(answer, totalVotes, didAnswer || didEnd, poll.viewType)
            if (didAnswer || didEnd) {
                // set the chosen answer if we have one and the one the user selected
                answerView.markCompleted(previousAnswer == answer.answer)
            }

            // setup interaction
            answerView.findViewById<AppCompatButton>(R.id.answerButton).setOnClickListener {
                // didAnswer is set before anything else, so a second tap during the 2200 ms delay,
                // or a tap after the poll ended, does nothing.
                if (!didAnswer && !didEnd) {
                    didAnswer = true

                    // disable all other views and update stats
                    val container = if (needsScroll) this.findViewById<LinearLayout>(R.id.scrollContainer)
                    else this.findViewById<LinearLayout>(R.id.container)

                    for (view in container.children) {
                        (view as ITGPollAnswerView).updateStatsAfterAnswering(answerView == view)
                        view.markCompleted(answerView == view)
                    }

                    // wait a bit then announce we are done
                    val delay = Timer("StatsDelay", false)
                    // The Timer callback runs off the main thread, so markDone is posted to the UI
                    // thread. If the context is not an Activity, markDone never runs.
                    delay.schedule(2200) {
                        (context as? Activity)?.runOnUiThread {
                            markDone()
                        }
                    }

                    // notify the listener
                    listener?.didSelectPollAnswer(answer.answer, poll.id, poll.questionType)
                    // With completed set, the countdown's onFinish no longer closes the view, and
                    // the main button click closes it instead.
                    completed = true
                    this.findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
                    this.findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE
                    this.findViewById<ImageButton>(R.id.smallCloseButton).requestFocus()

                    // A promotion shown at start was already scheduled by configure, so it is
                    // scheduled here only in the other case.
                    if (!poll.showPromotionAtStart()) {
                        showPromotionIfNeeded(poll)
                    }
                    didAnswerPoll()
                }
            }

            // add to the view and set the weight to 1 so that it would stretch all the way
            if (needsScroll) this.findViewById<LinearLayout>(R.id.scrollContainer).addView(answerView)
            else {
                this.findViewById<LinearLayout>(R.id.container).addView(answerView)
                // Set the LayoutParams to have a weight of 1
                val params = answerView.layoutParams
                // Weight 1 on each child keeps the existing width and height and shares the
                // container's spare width equally among the answers.
                val newParams = LinearLayout.LayoutParams(params.width, params.height, 1f)
                answerView.layoutParams = newParams
            }
        }

        // start timer if we did not answer
        if (!didAnswer && !didEnd) {
            startTimer()
        }
        // configure the view if we did answer
        else {
            // The poll was already answered or has ended, so no countdown starts and the view
            // opens in its finished state.
            completed = true
            this.findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
            this.findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE
            didAnswerPoll()
        }

        // update the points
        updatePoints(pointsInfo)
        // load promotion
        preparePromotion(poll.promotion)
        // show if need be
        if (poll.showPromotionAtStart() || didAnswer) showPromotionIfNeeded(poll)

        // if we click on the poll for it to load and it is already closed we call the appropriate method
        if (didEnd && !didAnswer) {
            // This fires only when the poll had already ended and the user never answered, telling
            // the listener one second after loading.
            val delay = Timer("didEnd", false)
            delay.schedule(1000) {
                (context as? Activity)?.runOnUiThread {
                    listener?.didEndPoll()
                }
            }
        }

        // analytics
        didLoadView()
    }
    // Create Answer View
    internal open fun createAnswerView(): ITGPollAnswerView { return ITGPollAnswerView(context, false) }
    open fun updateTranslations() {
        this.findViewById<TextView>(R.id.tvError).text = languageContext.getString(R.string.error_answer)
    }
    // Marks this poll as done
    internal fun markDone() {
        // get all the answers and configure them
        val container = if (needsScroll) this.findViewById<LinearLayout>(R.id.scrollContainer)
        else this.findViewById<LinearLayout>(R.id.container)

        for (view in container.children) {
            (view as ITGPollAnswerView).markDone()
        }
    }
    // Function to close the interaction
    fun close() {
        // clean up and close the interaction
        countDownTimer?.cancel()
        countDownTimer = null
        // isClosing stops a second closeInteraction call once closing has started. The timer is
        // cancelled either way.
        if (!isClosing) listener?.closeInteraction(this)
    }
    // set up the initial focus
    fun startFocus() {
        getInitialFocusView().requestFocus()
    }
    // Function to get the view that should receive initial focus
    internal fun getInitialFocusView(): View {
        return initialFocusView(didAnswer)
    }
    /**
     * After answering, focus goes to the small close button. Before that it goes to the main area.
     */
    open fun initialFocusView(didAnswer: Boolean): View {
        // get the close button if we answered
        if (didAnswer) return this.findViewById<ImageButton>(R.id.smallCloseButton)
        // get the main area if we did not answer yet
        return this.findViewById<LinearLayout>(R.id.mainButton)
    }
    // Function to get the answer views
    internal fun getAnswerViews(): List<ITGPollAnswerView> {
        // get all the possible answers
        val currentContainer = if (needsScroll) this.findViewById<LinearLayout>(R.id.scrollContainer)
        else this.findViewById<LinearLayout>(R.id.container)

        // filterIsInstance skips any child that is not an answer view, where the other loops cast
        // every child.
        return currentContainer.children.filterIsInstance<ITGPollAnswerView>().toList()
    }
    // Poll Timer
    private fun startTimer() {
        // set the initial time
        displayTime()
        // set the timer
        countDownTimer = object : CountDownTimer(time * 1000L, 1000L) {
            override fun onFinish() {
                // time is forced to 0 here because onFinish runs however many ticks were
                // delivered. A view that was answered stays open.
                time = 0
                displayTime()
                if (!completed) {
                    close()
                }
            }
            override fun onTick(p0: Long) {
                time -= 1
                displayTime()
            }
        }
        // start the timer
        countDownTimer?.start()
    }
    internal fun displayTime() {
        // 75 seconds shows the composed minutes and seconds strings with 1 and 15. 45 seconds
        // shows "45" with the short seconds label.
        val minutes = time / 60
        val seconds = time % 60
        if (minutes == 0) {
            this.findViewById<TextView>(R.id.timerText).text = seconds.toString()
            this.findViewById<TextView>(R.id.timerText2).text = languageContext.getString(R.string.timer_seconds_short)
        } else {
            this.findViewById<TextView>(R.id.timerText).text =
                languageContext.getString(R.string.timer_minutes_short_composed,minutes)
            this.findViewById<TextView>(R.id.timerText2).text =
                languageContext.getString(R.string.timer_seconds_short_composed,seconds)
        }
    }
    // Function to mark as closing or closed
    override fun setIsClosing() { isClosing = true }
    // Function to get appropriate analytics info
    override fun getAnalyticsInfo(): AnalyticsInfo? { return AnalyticsInfo("Polls", poll?.name) }
    // Function to update points
    override fun updatePoints(info: ITGPointsInfo) {
        // Using DecimalFormat for formatting the number with at most one decimal
        val formatter = DecimalFormat("#,##0.#")

        // Formatting 'creditPoints'
        val formattedCreditPoints = formatter.format(info.creditPoints)

        // Formatting 'exPoints'
        val formattedExPoints = formatter.format(info.exPoints)

        // The safe calls let a layout without these text views skip them.
        this.findViewById<TextView>(R.id.tvCredits)?.text = formattedCreditPoints
        this.findViewById<TextView>(R.id.tvExPoints)?.text = formattedExPoints
        this.findViewById<TextView>(R.id.tvLevel)?.text = info.level.toString()
    }

    // Function to update the poll
    internal fun updateInfo(poll: Poll) {
        // bail these should not be settable anymore
        if (isClosing) return

        // calculate total votes
        var total = 0
        if (!poll.answers.isNullOrEmpty()) {
            total = poll.answers.map { it.totals }.reduce { acc, i -> acc + i }
        }
        // Only a larger total is applied, so stale or repeated updates never make the shown counts
        // go down.
        if (total > totalVotes) {
            totalVotes = total

            // configure the answers
            val container = if (needsScroll) this.findViewById<LinearLayout>(R.id.scrollContainer)
            else this.findViewById<LinearLayout>(R.id.container)

            for (view in container.children) {
                val v = view as ITGPollAnswerView
                // Answers are matched by their text. A view with no match in the update keeps its
                // old stats.
                val answer = poll.answers.firstOrNull { it.answer == v.answer }
                if (answer != null) v.setStats(answer.totals, total)
            }
        }
    }
    // Function to get the id of the poll
    override fun getID(): String {
        // An empty string is returned until configure has set a poll.
        return poll?.id ?: ""
    }
    // Function to close the poll
    internal fun didClosePoll() {
        // didEnd is set even when the user already answered, so later taps are ignored, but the
        // answered view keeps its own state.
        didEnd = true

        if (didAnswer) return

        val closedString = languageContext.getString(R.string.poll_closed)
        this.findViewById<TextView>(R.id.tvQuestion).text = (poll?.question ?: "") + " [$closedString]"
        completed = true
        this.findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
        this.findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE

        // mark as done
        markDone()
        listener?.didEndPoll()
    }
    // Function to show an error
    internal fun showError(repeatedAnswer: Boolean) {
        completed = true
        this.findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
        this.findViewById<ImageView>(R.id.closeIcon).visibility = View.GONE
        this.findViewById<ImageView>(R.id.errorIcon).visibility = View.VISIBLE
        this.findViewById<ImageButton>(R.id.smallCloseButton).requestFocus()

        // Only the default layout gets the red circle, and custom layouts keep their own
        // background.
        if (!isCustom) this.findViewById<LinearLayout>(R.id.mainButton).background = context.getDrawable(R.drawable.circle_red)

        this.findViewById<LinearLayout>(R.id.flipContainer).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.questionContainer).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.errorContainer).visibility = View.VISIBLE

        didShowError(repeatedAnswer)
    }
    // promotions
    private fun showPromotionIfNeeded(poll: Poll) {
        val promotion = poll.promotion ?: return
        // The delay is in milliseconds; 0 falls back to 800 ms.
        var delay = promotion.delay
        if (delay == 0L) delay = 800
        val timer = Timer("delay", false)
        timer.schedule(delay.toLong()) {
            (context as? Activity)?.runOnUiThread {
                showPromotion(promotion)
            }
        }
    }
    private fun preparePromotion(promotion: Promotion?) {
        if (promotion == null) return
        // Without an image no promotion view is created. showPromotion checks the same condition,
        // so the two stay consistent.
        if (promotion.smart_tv_img.isNullOrEmpty()) return
        // handle promotion view type
        if (promotion.promotionType == PromotionType.DISPLAY) {
            val pView = PromotionView(context)
            pView.configure(promotion)
            pView.visibility = View.GONE
            // Index 0 puts the promotion before the existing children. It stays hidden until
            // showPromotion animates it in.
            this.findViewById<LinearLayout>(R.id.mainContainer).addView(pView, 0)
            promotionView = pView
        } else if (promotion.promotionType == PromotionType.FLIP) {
            val pView = PromotionFlipView(context)
            pView.configure(promotion)
            this.findViewById<LinearLayout>(R.id.flipContainer).addView(pView, 0)
            promotionFlipView = pView
        }
    }
    private fun showPromotion(promotion: Promotion?) {
        if (promotion == null) return
        if (promotion.smart_tv_img.isNullOrEmpty()) return
        // handle promotion view type
        if (promotion.promotionType == PromotionType.DISPLAY) {
            // This returns if preparePromotion did not build a view for this promotion.
            val view = promotionView ?: return
            view.adjustAndAnimateIn()
        } else if (promotion.promotionType == PromotionType.FLIP) {
            val view = promotionFlipView ?: return
            // animate in
            this.findViewById<LinearLayout>(R.id.flipContainer).visibility = View.VISIBLE
            val anim = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            this.findViewById<LinearLayout>(R.id.flipContainer).animation = anim
            this.findViewById<LinearLayout>(R.id.flipContainer).startAnimation(anim)
            view.adjustAndAnimateIn()

            // make the answer views non-focusable on Android 8.0 and newer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val container = if (needsScroll) this.findViewById<LinearLayout>(R.id.scrollContainer)
                else this.findViewById<LinearLayout>(R.id.container)
                for (view in container.children) {
                    (view as ITGPollAnswerView).findViewById<AppCompatButton>(R.id.answerButton).focusable = View.NOT_FOCUSABLE
                }
                this.findViewById<HorizontalScrollView>(R.id.scroller).focusable = View.NOT_FOCUSABLE
            }
        }
    }

    // Analytics hooks
    open fun didAnswerPoll() {}
    open fun didShowError(repeatedAnswer: Boolean) {}
    open fun didLoadView() {}

    // Poll Answer Listener
    interface PollAnswerListener {
        fun didSelectPollAnswer(answer: String, pollID: String, pollType: String)
        fun didEndPoll()
        fun closeInteraction(view: ViewGroup)
    }
}
