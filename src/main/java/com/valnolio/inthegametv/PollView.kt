/*
 * Shows a poll as a LinearLayout interaction: configure builds one PollAnswerView per answer,
 * decides from the previous answer and the poll status whether voting is still open, and then
 * either starts a countdown or shows the close icon at once. Picking an answer locks the poll,
 * refreshes every answer's stats, reports the choice through the listener and may schedule a
 * promotion. The flags didAnswer, didEnd, completed and isClosing are shared by the click
 * handlers, the countdown and updateInfo, and completed gates both close buttons and the timeout
 * close. Promotions wait on a java.util.Timer and are then posted back to the UI thread before
 * being added to the layout.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.children

import kotlinx.android.synthetic.main.view_poll.view.*

import java.util.Timer
import java.util.TimerTask
import android.app.Activity
import com.valnolio.inthegametv.interaction.AnalyticsInfo
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.Promotion
import com.valnolio.inthegametv.network.PromotionType

internal class PollView : LinearLayout, ITGInteraction {

    /**
     * Callbacks to the host: the chosen answer text with the poll id, and a request to remove this
     * view.
     */
    interface PollAnswerListener {
        fun didSelectPollAnswer(answer: String, pollID: String)
        fun closeInteraction(view: ViewGroup)
    }

    var listener: PollAnswerListener? = null

    /**
     * didAnswer is true once a vote exists, either passed in as previousAnswer or made by a click;
     * didEnd is true when the poll status is anything other than "active". Either one blocks
     * further answer clicks.
     */
    var didAnswer = false
    var didEnd = false

    /**
     * completed means the user may close the view now; isClosing, set through setIsClosing, stops
     * close from calling back to the listener and makes updateInfo ignore new data.
     */
    var completed = false
    var isClosing = false

    /**
     * Seconds left on the countdown; configure replaces it and each tick lowers it by one.
     */
    var time = 30
    /**
     * Sum of all answers' totals last shown; updateInfo redraws only when a newer sum is larger.
     */
    var totalVotes: Int = 0

    var countDownTimer: CountDownTimer? = null

    var poll: Poll? = null
    /**
     * True for more than four answers, so five answers go into scrollContainer instead of
     * container; every pass over the answer views picks the parent by this flag.
     */
    var needsScroll = false

    /**
     * Each constructor inflates view_poll into this view and attaches the two close listeners, so
     * the synthetic view references used by configure point at inflated views.
     */
    constructor(context: Context?) : super(context) {
        LayoutInflater.from(this.context).inflate(R.layout.view_poll, this, true)

        mainButton.setOnClickListener(MainButtonClickListener(this))
        smallCloseButton.setOnClickListener(SmallCloseClickListener(this))
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(this.context).inflate(R.layout.view_poll, this, true)

        mainButton.setOnClickListener(MainButtonClickListener(this))
        smallCloseButton.setOnClickListener(SmallCloseClickListener(this))

        initAttrs(attrs)
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        LayoutInflater.from(this.context).inflate(R.layout.view_poll, this, true)

        mainButton.setOnClickListener(MainButtonClickListener(this))
        smallCloseButton.setOnClickListener(SmallCloseClickListener(this))

        initAttrs(attrs)
    }

    @TargetApi(21)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyle: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyle, defStyleRes) {
        LayoutInflater.from(this.context).inflate(R.layout.view_poll, this, true)

        mainButton.setOnClickListener(MainButtonClickListener(this))
        smallCloseButton.setOnClickListener(SmallCloseClickListener(this))

        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    fun configure(poll: Poll, previousAnswer: String?, time: Int) {
        // The tag holds the configuration time in milliseconds since the epoch.
        tag = System.currentTimeMillis()
        this.time = time
        this.poll = poll

        didAnswer = previousAnswer != null
        didEnd = poll.status != "active"

        tvQuestion.text = "${poll.question}${if (didEnd) " [POLL CLOSED]" else ""}"

        // reduce has no start value, so a poll with no answers throws here; totals 3, 5 and 2 give
        // 10.
        totalVotes = poll.answers.map { it.totals }.reduce { acc, i -> acc + i }

        needsScroll = poll.answers.size > 4

        if (needsScroll) {
            container.visibility = View.GONE
            scroller.visibility = View.VISIBLE
        }

        poll.answers.forEach { answer ->
            val answerView = PollAnswerView(context)

            // Answers start out showing results when a vote already exists or the poll has ended.
            answerView.configure(answer, totalVotes, previousAnswer != null || didEnd, poll.viewType)

            if (previousAnswer == answer.answer) {
                answerView.markSelected()
            }

            answerView.findViewById<AppCompatButton>(R.id.answerButton).setOnClickListener {
                // Keeps a second click, or a click on a closed poll, from voting again.
                if (didAnswer || didEnd) return@setOnClickListener

                didAnswer = true

                answerView.markSelected()

                (if (needsScroll) scrollContainer else container).children.forEach { view ->
                    val answerViewLocal = view as PollAnswerView

                    // Every answer view, the chosen one included, refreshes its stats; only the
                    // clicked view is passed true.
                    answerViewLocal.updateStatsAfterAnswering(answerView == view)
                }

                markDone()

                listener?.didSelectPollAnswer(answer.answer, poll.id)

                completed = true

                timerView.visibility = View.GONE
                closeIcon.visibility = View.VISIBLE

                mainButton.requestFocus()

                // A promotion that was already shown when the poll opened is not shown again after
                // voting.
                if (!poll.showPromotionAtStart()) {
                    showPromotionIfNeeded(poll)
                }
            }

            if (needsScroll) {
                scrollContainer.addView(answerView)
            } else {
                container.addView(answerView)
                // Weight 1 makes the up to four answers share the container's space equally.
                val lp =
                    LinearLayout.LayoutParams(answerView.layoutParams.width, answerView.layoutParams.height, 1f)
                answerView.layoutParams = lp
            }
        }

        if (didAnswer || didEnd) {
            completed = true

            timerView.visibility = View.GONE
            closeIcon.visibility = View.VISIBLE
        } else {
            startTimer()
        }

        // A promotion is shown here when it belongs at the start, or when the user voted earlier;
        // in that second case no click can vote again, so it appears just once.
        if (poll.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(poll)
        }
    }

    fun markDone() {
        (if (needsScroll) scrollContainer else container).children.forEach { view ->
            val pollAnswerView = view as PollAnswerView
            pollAnswerView.markDone()
        }
    }

    /**
     * Cancelling first stops a pending onFinish from closing a second time; the listener is
     * skipped when the host has already started closing this view.
     */
    fun close() {
        countDownTimer?.cancel()
        countDownTimer = null

        if (!isClosing) {
            listener?.closeInteraction(this)
        }
    }

    fun startFocus() {
        mainButton.requestFocus()
    }

    private fun startTimer() {
        displayTime()

        // Runs for time seconds with one tick per second, so time 30 gives a 30000 ms timer that
        // ends in onFinish.
        countDownTimer = object : CountDownTimer(time * 1000.toLong(), 1000.toLong()) {
            override fun onFinish() {
                // Setting zero here makes the display end at 0 whatever the ticks left it at.
                time = 0
                displayTime()

                // Timing out closes the poll only when no answer was given; once completed, the
                // user closes it with a button.
                if (!completed) {
                    close()
                }
            }

            override fun onTick(arg0: Long) {
                time--
                displayTime()
            }
        }

        countDownTimer?.start()
    }

    /**
     * time 75 gives min 1 and sec 15, shown as "1m" over "15 SEC"; time 45 shows "45" over "SEC".
     */
    fun displayTime() {
        val min = (time / 60)
        val sec = (time % 60)

        if (min == 0) {
            timerText.text = "$sec"
            timerText2.text = "SEC"
        } else {
            timerText.text = "${min}m"
            timerText2.text = "$sec SEC"
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    override fun getAnalyticsInfo(): AnalyticsInfo {
        return AnalyticsInfo("Polls", poll?.name)
    }

    /**
     * An empty id is returned before configure has set a poll.
     */
    override fun getID(): String = poll?.id ?: ""

    // This view shows no points.
    override fun updatePoints(info: ITGPointsInfo) {}

    fun updateInfo(poll: Poll) {
        if (isClosing) return

        // Counts are compared by their sum: with 10 shown and 12 arriving every view is updated,
        // while 10 or fewer changes nothing.
        val total = poll.answers.map { it.totals }.reduce { acc, i -> acc + i }

        if (total > this.totalVotes) {
            this.totalVotes = total

            (if (needsScroll) scrollContainer else container).children.forEach { view ->
                val answerView = view as PollAnswerView

                // Answer views are matched by answer text; a view with no match keeps its old
                // numbers.
                val answerLocal = poll.answers.firstOrNull { it.answer == answerView.answer }

                answerLocal?.let {
                    answerView.setStats(answerLocal.totals, total)
                }
            }
        }
    }

    private fun showPromotionIfNeeded(poll: Poll) {
        val promotion = poll.promotion

        promotion?.let {
            // The delay is in milliseconds; a zero delay becomes 500 ms.
            var delay = promotion.delay
            if (delay == 0L) delay = 500

            val time = Timer("delay", false)

            time.schedule(PromotionTimerTask(this, promotion), delay.toLong())
        }
    }

    /**
     * Display promotions are inserted first in mainContainer; flip promotions go first in
     * flipContainer, which is made visible with the fade_in animation. Any other type, or null,
     * adds nothing.
     */
    internal fun showPromotion(promotion: Promotion?) {
        if (promotion == null) return

        if (promotion.promotionType == PromotionType.DISPLAY) {
            val promotionView = PromotionView(context)
            promotionView.configure(promotion)

            mainContainer.addView(promotionView, 0)
            promotionView.adjustAndAnimateIn()
        } else if (promotion.promotionType == PromotionType.FLIP) {
            val promotionView = PromotionFlipView(context)
            promotionView.configure(promotion)

            flipContainer.addView(promotionView, 0)
            flipContainer.visibility = View.VISIBLE

            val animation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            flipContainer.setAnimation(animation)
            flipContainer.startAnimation(animation)

            promotionView.adjustAndAnimateIn()
        }
    }

    private class MainButtonClickListener(val pollView: PollView): View.OnClickListener {
        override fun onClick(p0: View?) {
            // The main button closes the poll once it is completed.
            if (pollView.completed) pollView.close()
        }
    }
    private class SmallCloseClickListener(val pollView: PollView): View.OnClickListener {
        override fun onClick(p0: View?) {
            // The small close button works only after the poll is completed.
            if (!pollView.completed) return
            pollView.close()
        }
    }
    // Fires on the timer's thread, so the promotion is shown on the UI thread.
    private class PromotionTimerTask(val pollView: PollView, val promotion: Promotion): TimerTask() {
        /**
         * If the view's context is not an Activity, the promotion is not shown.
         */
        override fun run() {
            (pollView.context as? Activity)?.runOnUiThread { pollView.showPromotion(promotion) }
        }
    }
}
