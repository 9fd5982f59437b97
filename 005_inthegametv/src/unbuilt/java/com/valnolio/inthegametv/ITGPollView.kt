/*
 * Shows a poll with a countdown until the viewer votes, the poll closes or time runs out. With the
 * two-argument constructor and custom false it inflates its own layout; otherwise the views with
 * the expected ids must already exist before configure runs. configure reads the poll, lays out
 * one answer view per answer, then either starts the timer or shows the finished state. Answer
 * taps, updateInfo, didClosePoll and showError all change the shared flags and walk whichever
 * container needsScroll chose. Promotions are built in configure and shown later from a Timer that
 * posts back to the UI thread.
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
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.children

import java.text.DecimalFormat
import java.util.Timer
import kotlin.concurrent.schedule

open class ITGPollView : LinearLayout, ITGInteraction {
    // MARK: - Variables
    internal var listener: PollAnswerListener? = null

    /**
     * Set when configure gets a previous answer or when an answer is tapped; it blocks further
     * taps.
     */
    internal var didAnswer = false
    /**
     * True when the poll status is not "active" or after didClosePoll; like didAnswer, it disables
     * answering.
     */
    internal var didEnd = false
    /**
     * When true, tapping the main button closes the view; every finished, answered or error path
     * sets it.
     */
    internal var completed = false
    /**
     * Set through setIsClosing; it stops close from calling the listener again and makes
     * updateInfo ignore updates.
     */
    internal var isClosing = false

    /**
     * Seconds left, replaced in configure, decremented on each tick and read by displayTime.
     */
    internal var time = 30 // 30 s
    /**
     * Baseline vote sum; updateInfo only redraws stats when a new sum is larger than this.
     */
    internal var totalVotes = 0

    internal var countDownTimer: CountDownTimer? = null
    internal var poll: Poll? = null
    /**
     * Chooses the container for answer views; every later lookup picks the container by this flag,
     * so it must stay unchanged after configure.
     */
    internal var needsScroll: Boolean = false
    internal var promotionView: PromotionView? = null
    internal var promotionFlipView: PromotionFlipView? = null

    /**
     * False only when the built-in layout was inflated; showError paints the red background only
     * in that case.
     */
    internal var isCustom = true

    /**
     * Localized context from LanguageUtils, used for every string this view shows.
     */
    internal var languageContext: Context


    interface PollAnswerListener {
        fun didSelectPollAnswer(answer: String, pollID: String, pollType: String)
        fun didEndPoll()
        fun closeInteraction(view: ViewGroup)
    }

    // MARK: - Methods
    constructor(context: Context?) : super(context) {
        languageContext = LanguageUtils.getContext(this.context)
    }

    constructor(context: Context?, custom: Boolean) : super(context) {
        languageContext = LanguageUtils.getContext(this.context)
        // With custom true nothing is inflated here.
        if (!custom) {
            loadLayout()
            isCustom = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        languageContext = LanguageUtils.getContext(this.context)
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        languageContext = LanguageUtils.getContext(this.context)
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        languageContext = LanguageUtils.getContext(this.context)
        initAttrs(attrs)
    }

    internal fun loadLayout() {
        val inflater = LayoutInflater.from(context)
        // Attaching to root puts the inflated children directly inside this LinearLayout.
        inflater.inflate(R.layout.view_poll, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {

    }

    /**
     * Order matters: click listeners and texts first, then state flags, answer views, timer or
     * finished state, points and promotions, and finally the didLoadView hook.
     */
    internal fun configure(poll: Poll, previousAnswer: String?, time: Int, pointsInfo: ITGPointsInfo) {
        findViewById<LinearLayout>(R.id.mainButton).setOnClickListener {
            if (completed) {
                close()
            }
        }

        findViewById<ImageButton>(R.id.smallCloseButton).setOnClickListener {
            close()
        }

        updateTranslations()
        setTag(System.currentTimeMillis())
        this.time = time
        this.poll = poll
        // Any previous answer, even one not in the list, counts as answered.
        didAnswer = previousAnswer != null
        didEnd = poll.status != "active"

        val closedString = languageContext.getString(R.string.poll_closed)

        findViewById<TextView>(R.id.tvQuestion).text = "${poll.question}${if (didEnd) " [$closedString]" else ""}"

        if (poll.answers.isNotEmpty()) {
            // reduce throws on an empty list, hence the guard; with no answers totalVotes stays 0.
            // Totals 3, 5 and 2 give 10.
            totalVotes = poll.answers.map { it.totals }.reduce { sum, element -> sum + element }
        }

        // Five or more answers go into the horizontal scroller; up to four share the fixed
        // container.
        needsScroll = poll.answers.size > 4

        if (needsScroll) {
            findViewById<LinearLayout>(R.id.container).visibility = View.GONE
            findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.VISIBLE
        }

        poll.answers.forEach { answerItem ->
            val aView = createAnswerView()
            aView.configure(answerItem, totalVotes, didAnswer || didEnd, poll.viewType)

            if (didAnswer || didEnd) {
                // Only the answer whose text equals previousAnswer is marked as chosen.
                aView.markCompleted(previousAnswer == answerItem.answer)
            }

            aView.findViewById<AppCompatButton>(R.id.answerButton).setOnClickListener {
                // The flags make the first tap win; later taps, or taps after the poll ended, do
                // nothing.
                if (!didAnswer && !didEnd) {
                    didAnswer = true

                    val answers = if (needsScroll) findViewById<LinearLayout>(R.id.scrollContainer).children else findViewById<LinearLayout>(R.id.container).children

                    for (answer in answers) {
                        (answer as ITGPollAnswerView).updateStatsAfterAnswering(aView == answer)
                        answer.markCompleted(aView == answer)
                    }

                    // Show the final state on the UI thread once the stats had time to display
                    Timer("StatsDelay", false).schedule(2200) {
                        post { markDone() }
                    }

                    // The listener hears of the vote before the view switches to its completed
                    // state.
                    listener?.didSelectPollAnswer(answerItem.answer, poll.id, poll.questionType)

                    completed = true
                    findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
                    findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.smallCloseButton).requestFocus()

                    // Promotions meant for the start were already shown by configure, so only the
                    // others are shown here.
                    if (!poll.showPromotionAtStart()) {
                        showPromotionIfNeeded(poll)
                    }

                    didAnswerPoll()
                }
            }

            if (needsScroll) {
                findViewById<LinearLayout>(R.id.scrollContainer).addView(aView)
            }
            else {
                findViewById<LinearLayout>(R.id.container).addView(aView)

                val params = aView.layoutParams
                // Weight 1 with the original size lets the answers split the container's extra
                // space equally.
                val newParams = LinearLayout.LayoutParams(params.width, params.height, 1f)

                aView.layoutParams = newParams
            }
        }

        // An already answered or ended poll skips the timer and shows the close icon at once.
        if (didAnswer || didEnd) {
            completed = true
            findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
            findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE
            didAnswerPoll()
        }
        else {
            startTimer()
        }

        updatePoints(pointsInfo)

        preparePromotion(poll.promotion)

        // A start promotion, or a poll answered earlier, shows the promotion right away after its
        // delay.
        if (poll.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(poll)
        }

        // A poll that closed without a vote reaches its final state 1000 ms later, on the UI
        // thread.
        if (didEnd && !didAnswer) {
            Timer("didEnd", false).schedule(1000) {
                post { markDone() }
            }
        }

        didLoadView()
    }

    /**
     * Subclasses override this to supply their own answer views; the default one is built not
     * custom.
     */
    open fun createAnswerView(): ITGPollAnswerView {
        return ITGPollAnswerView(context, false)
    }

    open fun updateTranslations() {
        findViewById<TextView>(R.id.tvError).text = languageContext.getString(R.string.error_answer)
    }

    /**
     * Casts every child, so any child that is not an ITGPollAnswerView would throw.
     */
    internal fun markDone() {
        val answers = if (needsScroll) findViewById<LinearLayout>(R.id.scrollContainer).children else findViewById<LinearLayout>(R.id.container).children
        for (answer in answers) {
            (answer as ITGPollAnswerView).markDone()
        }
    }

    fun close() {
        // The timer is cancelled first so its onFinish cannot call close again later.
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
     * Once answered, focus goes to the small close button; otherwise it goes to the main button.
     */
    open fun initialFocusView(didAnswer: Boolean): View {
        return if (didAnswer) {
            findViewById<ImageButton>(R.id.smallCloseButton)
        } else {
            findViewById<LinearLayout>(R.id.mainButton)
        }
    }

    fun getAnswerViews(): List<ITGPollAnswerView> {
        val currentContainer = if (needsScroll) findViewById<LinearLayout>(R.id.scrollContainer) else findViewById<LinearLayout>(R.id.container)
        // Unlike markDone, this uses a safe cast and skips children of other types.
        return currentContainer.children.toList().mapNotNull { it as? ITGPollAnswerView }
    }

    // MARK: - Timer
    private fun startTimer() {
        displayTime()

        // The total is time seconds in milliseconds, ticking every second; time 30 gives 30000 ms.
        countDownTimer = object : CountDownTimer(time * 1000.toLong(), 1000.toLong()) {
            override fun onFinish() {
                // Time is set to 0 here however many ticks ran, so the display always ends on
                // zero.
                time = 0
                displayTime()

                // Only an unanswered poll closes itself when time runs out.
                if (!completed) {
                    close()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                time--
                displayTime()
            }
        }

        countDownTimer?.start()
    }

    internal fun displayTime() {
        // Example: time 75 gives minutes 1 and seconds 15, shown through the composed strings;
        // time 45 shows "45" with the short seconds label.
        val minutes = time / 60
        val seconds = time % 60

        if (minutes == 0) {
            findViewById<TextView>(R.id.timerText).text = "${seconds}"
            findViewById<TextView>(R.id.timerText2).text = languageContext.getString(R.string.timer_seconds_short)
        }
        else {
            findViewById<TextView>(R.id.timerText).text = languageContext.getString(R.string.timer_minutes_short_composed, minutes)
            findViewById<TextView>(R.id.timerText2).text = languageContext.getString(R.string.timer_seconds_short_composed, seconds)
        }
    }

    //region protocol
    override fun setIsClosing() { isClosing = true }
    /**
     * Reports the "Polls" category, the poll name, which is null before configure, and whether a
     * vote was cast.
     */
    override fun getAnalyticsInfo(): AnalyticsInfo? {
        return AnalyticsInfo("Polls", poll?.name, didAnswer)
    }
    override fun updatePoints(info: ITGPointsInfo) {
        // Adds grouping and at most one decimal; in an English locale 12345.67 becomes "12,345.7".
        val df = DecimalFormat("#,##0.#")

        val credits = df.format(info.creditPoints)
        val exPoints = df.format(info.exPoints)

        // The safe calls let layouts without these text views skip the update.
        findViewById<TextView>(R.id.tvCredits)?.text = credits

        findViewById<TextView>(R.id.tvExPoints)?.text = exPoints

        findViewById<TextView>(R.id.tvLevel)?.text = "${info.level}"
    }
    override fun getID(): String {
        // Returns an empty string when no poll has been configured.
        return this.poll?.id ?: ""
    }
    open fun didAnswerPoll() { }
    open fun didLoadView() { }
    open fun didShowError(repeatedAnswer: Boolean) { }

    /**
     * Redraws stats only while the view is open and the vote sum has grown. With totalVotes at 10
     * and new totals summing to 12, each view gets setStats with its own total and 12.
     */
    internal fun updateInfo(poll: Poll) {
        if (isClosing) {
            return
        }

        var totalCount = 0
        if (poll.answers.isNotEmpty()) {
            totalCount = poll.answers.map { it.totals }.reduce { sum, element -> sum + element }
        }

        if (totalCount > totalVotes) {
            totalVotes = totalCount

            val answers = if (needsScroll) findViewById<LinearLayout>(R.id.scrollContainer).children else findViewById<LinearLayout>(R.id.container).children

            for (answer in answers) {
                val answerView = answer as ITGPollAnswerView
                // Stats are matched by answer text; a view with no match keeps its old stats.
                val newStats = poll.answers.firstOrNull{it.answer == answerView.answer}

                newStats?.let {
                    answerView.setStats(it.totals, totalCount)
                }
            }
        }
    }
    //endregion

    internal fun didClosePoll() {
        // didEnd is set even after a vote so taps stay blocked, but an answered poll already shows
        // its final state and is left as it is.
        didEnd = true

        if (didAnswer) {
            return
        }

        val closedString = languageContext.getString(R.string.poll_closed)

        // The question falls back to an empty string when no poll is set.
        findViewById<TextView>(R.id.tvQuestion).text = "${poll?.question ?: ""} [$closedString]"

        completed = true
        findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
        findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE
        markDone()
        listener?.didEndPoll()
    }

    // MARK: - Error
    internal fun showError(repeatedAnswer: Boolean) {
        // completed is true here so the main button closes the error view.
        completed = true
        findViewById<LinearLayout>(R.id.timerView).visibility = View.GONE
        findViewById<ImageView>(R.id.closeIcon).visibility = View.GONE

        findViewById<ImageView>(R.id.errorIcon).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.smallCloseButton).requestFocus()

        if (!isCustom) {
            findViewById<LinearLayout>(R.id.mainButton).background = context.getDrawable(R.drawable.circle_red)
        }

        // The question and the flip promotion are hidden so only the error container shows.
        findViewById<LinearLayout>(R.id.flipContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.questionContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.errorContainer).visibility = View.VISIBLE

        didShowError(repeatedAnswer)
    }

    // MARK: - Promotions
    internal fun showPromotionIfNeeded(poll: Poll) {
        val promo = poll.promotion
        if (promo != null) {
            // The delay is in seconds and becomes milliseconds, so 3 gives 3000; a delay of 0 is
            // replaced by 800 ms.
            var delay = promo.delay * 1000
            if (delay == 0) {
                delay = 800
            }
            Timer("delay", false).schedule(delay.toLong()) {
                post { showPromotion(promo) }
            }
        }
    }

    private fun preparePromotion(promotion: Promotion?) {
        if (promotion == null) {
            return
        }

        // Without an image no promotion view is built; showPromotion makes the same check, so
        // nothing is shown.
        if (promotion.smart_tv_img.isNullOrEmpty()) {
            return
        }

        // A "display" promotion goes hidden at the top of mainContainer and a "flip" one into
        // flipContainer; any other type is ignored.
        if (promotion.viewType == "display") {
            val pView = PromotionView(context)
            pView.configure(promotion)
            pView.visibility = View.GONE

            findViewById<LinearLayout>(R.id.mainContainer).addView(pView, 0)
            promotionView = pView
        }
        else if (promotion.viewType == "flip") {
            val pFlipView = PromotionFlipView(context)
            pFlipView.configure(promotion)

            findViewById<LinearLayout>(R.id.flipContainer).addView(pFlipView, 0)
            promotionFlipView = pFlipView
        }
    }

    /**
     * Does nothing unless preparePromotion built a view of the matching type.
     */
    internal fun showPromotion(promotion: Promotion?) {
        if (promotion == null) {
            return
        }

        if (promotion.smart_tv_img.isNullOrEmpty()) {
            return
        }

        if (promotion.viewType == "display") {
            if (promotionView == null) {
                return
            }

            promotionView!!.adjustAndAnimateIn()
        }
        else if (promotion.viewType == "flip") {
            if (promotionFlipView == null) {
                return
            }

            findViewById<LinearLayout>(R.id.flipContainer).visibility = View.VISIBLE

            val animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            findViewById<LinearLayout>(R.id.flipContainer).animation = animFadeIn
            findViewById<LinearLayout>(R.id.flipContainer).startAnimation(animFadeIn)

            promotionFlipView!!.adjustAndAnimateIn()

            // On API 26 and above the answer buttons and the scroller lose focusability while the
            // flip promotion is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val answers = if (needsScroll) findViewById<LinearLayout>(R.id.scrollContainer).children else findViewById<LinearLayout>(R.id.container).children

                for (answer in answers) {
                    (answer as ITGPollAnswerView).findViewById<AppCompatButton>(R.id.answerButton).isFocusable = false
                }

                findViewById<HorizontalScrollView>(R.id.scroller).isFocusable = false
            }
        }
    }
}
