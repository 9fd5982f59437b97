/*
 * Renders one poll or prediction as a slip: a question, one answer view per answer, a countdown, a
 * points readout, an optional wager screen and optional sponsor promotions. The layout must be
 * inflated first, because almost every step looks views up by id; configure then applies
 * translations, direction and design and builds the answer views. It ends in either the finished
 * state or a running timer. A tap either reports the answer straight to the listener or opens the
 * wager panel, and both paths meet in completedAnswer. The flags didAnswer, didEnd, completed and
 * isClosing are shared by clicks, the timer, live vote updates and closing, and decide which of
 * them still act.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.SuppressLint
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
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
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
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PollAnswer
import com.valnolio.inthegametv.network.Promotion
import com.valnolio.inthegametv.network.PromotionType
import com.valnolio.inthegametv.network.QuestionSettings
import com.valnolio.inthegametv.utils.ImageUtils
import com.valnolio.inthegametv.utils.KidoodleSlipExtensions
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.TextViewUtils
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.ViewUtils
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.flipIfNeeded
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.setGradient
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

/**
 * Open so variants can swap the answer view, translations, direction, initial focus and the
 * didAnswerPoll/didShowError/didLoadView hooks while keeping the poll flow defined here.
 */
open class ITGPollView : LifecycleAwareLinearLayout,
    ITGInteraction {

    /**
     * Host callbacks; the view never sends answers or closes itself, it only asks the host through
     * these.
     */
    interface PollAnswerListener {
        /**
         * For plain polls wager and wagerWin are null. The host must call onComplete, which is
         * what hides the loading state and, for wagers, switches to the result screen.
         */
        fun didSelectPollAnswer(
            answer: String,
            pollID: String,
            pollType: String,
            wager: Int?,
            wagerWin: Int?,
            onComplete: () -> Unit
        )
        fun didEndPoll()
        /**
         * fromButton is true only when the close button is pressed while the poll is still
         * unanswered and open; timer expiry passes false.
         */
        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
        fun showNotEnoughPoints()
    }

    override var promotionView: PromotionView? = null
    internal var promotionFlipView: PromotionFlipView? = null

    override var translation = Translation(context)

    /**
     * Measured height of the slip body, so it is 0 until the view has been laid out.
     */
    override fun getSlipViewHeight(): Int {
        return findViewById<LinearLayout>(R.id.activityContainer).height
    }

    /**
     * These getters run findViewById on each access instead of caching, so they resolve against
     * whichever layout is currently inflated.
     */
    private val timerView: View get() = findViewById(R.id.timerView)
    private val wagerValueButton: TextView get() = findViewById(R.id.wagerValueButton)
    private val wagerSubmitButton: TextView get() = findViewById(R.id.wagerSubmitButton)
    private val wagerBackButton: TextView get() = findViewById(R.id.wagerBackButton)
    private val flArrow: View get() = findViewById(R.id.flArrow)


    internal var listener:PollAnswerListener? = null
    /**
     * Set by configure from previousAnswer or by an answer action; while true, answer taps are
     * ignored and initial focus goes to the close button.
     */
    internal var didAnswer = false
    /**
     * True when the poll status is not "active" at configure time or after didClosePoll; it also
     * blocks answer taps.
     */
    internal var didEnd = false
    /**
     * Once true, timer expiry no longer closes the slip.
     */
    internal var completed = false
    /**
     * Set by setIsClosing; blocks repeat close notifications and ignores later vote updates.
     */
    internal var isClosing = false
    /**
     * Remaining seconds, decremented once per timer tick and read by displayTime.
     */
    internal var time = 30
    /**
     * Sum of all answer totals; updateInfo refreshes the stats only when a newer sum is larger
     * than this.
     */
    internal var totalVotes = 0
    internal var countDownTimer: CountDownTimer? = null
    internal var poll: Poll? = null

    /**
     * Orientation at construction time; isPortrait reports this value, not the current
     * orientation.
     */
    private var loadedPortrait: Boolean = context.isPortrait()

    /**
     * True for the Kidoodle design or for more than two answers; it selects the horizontal
     * scroller over the fixed container for every later lookup of answer views.
     */
    internal var needsScroll = false

    private var itgEnvironment: ITGEnvironment? = null
    /**
     * Held in a field so the Picasso target stays strongly reachable until the bitmap arrives,
     * since Picasso keeps targets only weakly.
     */
    private var backgroundTarget: Target? = null
    /**
     * True only off TV when both mobile background images are non-blank.
     */
    private var orientatedBackground = false

    internal var isCustom = true
    private var designType: DesignType = DesignType.DEFAULT
    private var timerSlices: List<Bitmap> = emptyList()

    internal var selectedAnswer: PollAnswer? = null
    /**
     * Starting stake; the arrow controls move it in steps of 10.
     */
    internal var wager = 10
    internal var pointsInfo: ITGPointsInfo? = null

    /**
     * Inflates nothing, so a caller or subclass must add a layout containing all the ids used here
     * before configure.
     */
    constructor(context: Context?) : super(context)

    /**
     * Only custom == false inflates the built-in layout and stores the design type; with true the
     * design stays DEFAULT and no layout is added.
     */
    constructor(context: Context?, custom: Boolean, designType: DesignType) : super(context) {
        if(!custom) {
            this.designType = designType
            loadLayout(designType)
            isCustom = false
        }
    }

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

    @TargetApi(21)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    internal fun loadLayout(designType: DesignType) {
        // Attaches the inflated children directly to this view; Kidoodle gets its own layout,
        // every other design shares view_poll.
        LayoutInflater.from(context).inflate(if(designType == DesignType.KIDOODLE) R.layout.view_poll_kidoodle else R.layout.view_poll, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    /**
     * Order matters: design and direction are applied before the answer views exist, the answer
     * views before the finished-or-timer decision, and arrows and hooks last. All state this view
     * reads later (time, poll, points, environment, timer slices) is stored here, so configure
     * must run before any other method.
     */
    @SuppressLint("SetTextI18n")
    internal fun configure(
        poll: Poll,
        previousAnswer: String?,
        time: Int,
        pointsInfo: ITGPointsInfo,
        itgEnvironment: ITGEnvironment,
        designInfo: DesignInfo?,
        font: Font?,
        timerSlices: List<Bitmap>,
        imageSize: ImageSize = ImageSize.SMALL
    ) {
        // The flag is evaluated at click time, so a close after answering or after the poll ended
        // is reported with fromButton false.
        findViewById<TextView>(R.id.closeButton).setOnClickListener { close(!didAnswer && !didEnd) }
        updateTranslations()
        setLayoutDirection()
        applyDesign(designInfo, itgEnvironment, font, imageSize)
        // The creation time in milliseconds is stored in the view's tag.
        tag = System.currentTimeMillis()
        this.time = time
        this.poll = poll
        this.pointsInfo = pointsInfo
        this.itgEnvironment = itgEnvironment
        this.timerSlices = timerSlices

        Log.d(javaClass.simpleName, "configure $poll")
        didAnswer = previousAnswer != null
        // Any status other than the exact string "active" counts as ended, including a missing or
        // differently cased value.
        didEnd = poll.status != "active"

        val closedString = translation.translate(Translation.POLL_CLOSED)
        // An ended poll gets the translated closed label appended, e.g. "Who scores next?" becomes
        // "Who scores next? [" + closed text + "]".
        val questionFormatted = "${poll.question}${if (didEnd) " [" + closedString + "]" else ""}"
        findViewById<TextView>(R.id.tvQuestion).text = questionFormatted

        // The guard is needed because reduce throws on an empty list; with totals 3, 5 and 2 the
        // sum is 10.
        if (poll.answers.isNotEmpty()) {
            totalVotes = poll.answers.map { it.totals }.reduce { acc, i -> acc + i }
        }

        // Example: the default design with 2 answers uses the weighted fixed row, with 3 answers
        // it switches to the scroller, and Kidoodle always scrolls.
        needsScroll = designType == DesignType.KIDOODLE || poll.answers.size > 2
        if(needsScroll) {
            findViewById<LinearLayout>(R.id.container).visibility = View.GONE
            findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.VISIBLE
        }

        for (answer in poll.answers) {
            val view = createAnswerView()
            // Answer views are built in the finished state (stats visible) when the user already
            // answered or the poll is over.
            view.configure(answer, totalVotes, didAnswer || didEnd, poll.viewType, poll.shouldShowPoints(), itgEnvironment.resourceBaseURL, designInfo, font, imageSize)
            if(didAnswer || didEnd) {
                // The previous answer is matched by exact answer text, so only the view with the
                // same string is highlighted as chosen.
                view.markCompleted(previousAnswer == answer.answer)
            }
            view.setOnClickListener {
                // Checked again at tap time because the timer, a close or another answer may have
                // changed these flags after configure.
                if (!didAnswer && !didEnd) {
                    if(poll.is_wager == true) {
                        startWager(answer, view)
                    } else {
                        // didAnswer is set before the action so a second tap during loading is
                        // ignored.
                        didAnswer = true
                        actionPollAnswer(answer, view)
                    }
                }
            }

            if(needsScroll) {
                // Kidoodle items in the scroller size to their content horizontally and fill the
                // row vertically.
                if(designType == DesignType.KIDOODLE) {
                    view.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                findViewById<LinearLayout>(R.id.scrollContainer).addView(view)
                // When points badges are shown, each item gets extra side margins from
                // badgeExtraMargin; the cast on the non-Kidoodle branch relies on addView having
                // assigned LinearLayout params.
                if(poll.shouldShowPoints()) {
                    val params = if (designType == DesignType.KIDOODLE) {
                        LinearLayout.LayoutParams(view.layoutParams.width, ViewGroup.LayoutParams.MATCH_PARENT)
                    } else {
                        view.layoutParams as LinearLayout.LayoutParams
                    }
                    val extra = badgeExtraMargin()
                    // In portrait the start margin is dropped and only the end margin is kept.
                    params.marginStart = if(context.isPortrait()) 0 else extra
                    params.marginEnd = extra
                    view.layoutParams = params
                }
            } else {
                // In the fixed row, non-Kidoodle items get weight 1 so the answers share the width
                // equally; e.g. two answers each take half.
                findViewById<LinearLayout>(R.id.container).addView(view)
                val oldParams = view.layoutParams
                val params =
                    if (designType == DesignType.KIDOODLE) {
                        LinearLayout.LayoutParams(oldParams.width, ViewGroup.LayoutParams.MATCH_PARENT)
                    } else {
                        LinearLayout.LayoutParams(oldParams.width, oldParams.height, 1f)
                    }
                if(poll.shouldShowPoints()) {
                    val extra = badgeExtraMargin()
                    params.marginStart = if(context.isPortrait()) 0 else extra
                    params.marginEnd = extra
                }
                view.layoutParams = params
            }
        }

        // Already answered or closed: the timer is hidden and the points panel shown. For wagers
        // the stored answer text is shown in the result panel, otherwise the hook runs.
        if (didAnswer || didEnd) {
            completed = true
            timerView.visibility = View.GONE
            findViewById<LinearLayout>(R.id.user_points).visibility = View.VISIBLE
            if(poll.is_wager == true) {
                showPreviousWagerAnswer(previousAnswer ?: "")
            } else {
                didAnswerPoll()
            }
            updateFocusAfterAnswer()
        } else {
            startTimer()
        }

        // Delayed 50 ms so the scroller has content width before it jumps to the right edge, where
        // RTL lists start, and focus is placed.
        if(needsScroll && translation.isRTL()) {
            Handler().postDelayed({
                findViewById<HorizontalScrollView>(R.id.scroller).fullScroll(View.FOCUS_RIGHT)
                getInitialFocusView().requestFocus()
            }, 50)
        }

        // The first answer's outward focus id points to itself so D-pad presses at the edge stay
        // put, while the last answer hands focus to the account button; RTL mirrors the sides.
        if (translation.isRTL()) {
            getAnswerViews().firstOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusRightId = R.id.answerButton
            getAnswerViews().lastOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusLeftId = R.id.userAreaButton
        } else {
            getAnswerViews().firstOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusLeftId = R.id.answerButton
            getAnswerViews().lastOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusRightId = R.id.userAreaButton
        }


        // Wager controls are wired only for wager polls; pressing the value button just moves
        // focus to submit.
        if(poll.is_wager == true) {
            wagerSubmitButton.setOnClickListener {
                actionWagerAnswer()
            }
            wagerBackButton.setOnClickListener {
                wagerBack()
            }
            wagerValueButton.setOnClickListener {
                wagerSubmitButton.requestFocus()
            }
        }

        // Promotion views are created now but hidden. They appear now if the poll asks for them at
        // start or an answer already exists; otherwise completedAnswer shows them after answering.
        updatePoints(pointsInfo)
        preparePromotion(poll.promotion, itgEnvironment.resourceBaseURL)

        if(poll.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(poll)
        }

        // An ended, unanswered poll is closed after 1 s. Timer runs on a background thread, so the
        // work is posted to the UI thread, and nothing happens if the context is not an Activity.
        if(didEnd && !didAnswer) {
            Timer("didEnd", false).schedule(object: TimerTask() {
                override fun run() {
                    (context as? Activity)?.runOnUiThread {
                        didClosePoll()
                    }
                }
            }, 1000)
        }

        // These arrow buttons exist only in some layouts, hence the nullable lookup.
        findViewById<ImageButton?>(R.id.arrowUpButton)?.setOnClickListener {
            increaseWager()
        }

        findViewById<ImageButton?>(R.id.arrowDownButton)?.setOnClickListener {
            decreaseWager()
        }
        // Arrows are set up after the answer views are added, because the arrow's visibility
        // depends on whether the scroller can scroll.
        initArrows()
        didLoadView()
    }

    /**
     * Hook for subclasses to supply their own answer view; the default uses the built-in layout
     * for the current design.
     */
    open fun createAnswerView(): ITGPollAnswerView {
        return ITGPollAnswerView(context, custom = false, designType = designType)
    }

    open fun updateTranslations() {
        // Fills every static label from the translation table; the menu button is optional in some
        // layouts.
        findViewById<TextView>(R.id.tvError).text = translation.translate(Translation.ERROR_CONTENT)
        findViewById<TextView>(R.id.tvLevelLabel).text = translation.translate(Translation.GENERAL_LEVEL)
        findViewById<TextView>(R.id.tvCreditsLabel).text = translation.translate(Translation.GENERAL_POINTS)
        findViewById<Button>(R.id.userAreaButton).text = translation.translate(Translation.GENERAL_ACCOUNT)
        findViewById<TextView>(R.id.closeButton).text = translation.translate(Translation.GENERAL_CLOSE)
        findViewById<Button?>(R.id.menuButton)?.text = translation.translate(Translation.GENERAL_MENU)
        wagerSubmitButton.text = translation.translate(Translation.PREDICTION_SUBMIT)
        wagerBackButton.text = translation.translate(Translation.PREDICTION_BACK)
    }

    /**
     * Predictions report module "Predictions"; anything else, including no poll, reports "Polls".
     */
    override val analyticsInfo: AnalyticsInfo?
        get() {
            val module = if(poll?.questionType == "prediction") "Predictions" else "Polls"
            return AnalyticsInfo(module, poll?.question, poll?.promotion?.sponsor?.name)
        }

    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    /**
     * Sets mirroring and edge focus traps: the id pointing to the view itself keeps D-pad presses
     * from leaving the slip at that side. It runs before applyDesign, so the default gradients set
     * here can be replaced by a design colour.
     */
    open fun setLayoutDirection() {
        if(translation.isRTL()) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.activityContainer).background = ContextCompat.getDrawable(context, R.drawable.inverted_background)
            findViewById<LinearLayout>(R.id.container).nextFocusRightId = R.id.container
            findViewById<TextView>(R.id.closeButton).nextFocusLeftId = R.id.closeButton
            wagerValueButton.nextFocusRightId = R.id.wagerValueButton
            wagerSubmitButton.nextFocusLeftId = R.id.userAreaButton
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.container).nextFocusLeftId = R.id.container
            findViewById<TextView>(R.id.closeButton).nextFocusRightId = R.id.closeButton
            wagerValueButton.nextFocusLeftId = R.id.wagerValueButton
            wagerSubmitButton.nextFocusRightId = R.id.userAreaButton
        }
        if(designType == DesignType.DEFAULT) {
            val defaultColor = ContextCompat.getColor(context, R.color.buttonYellow)
            // The extra trailing argument is passed only for the value button and not for the
            // other wager buttons.
            wagerValueButton.setGradient(defaultColor, primary = true, mirrored = Translation.isRTL(), context, true)
            arrayListOf<View>(
                    wagerSubmitButton,
                    wagerBackButton
            ).forEach {
                it.setGradient(defaultColor, primary = true, mirrored = Translation.isRTL(), context)
            }
            arrayListOf<View>(
                findViewById<Button>(R.id.userAreaButton),
                findViewById<Button>(R.id.menuButton),
                findViewById<TextView>(R.id.closeButton)
            ).forEach {
                it.setGradient(defaultColor, primary = false, mirrored = Translation.isRTL(), context)
            }
        }
    }

    /**
     * 14 dp on TV and 9 dp elsewhere, converted to pixels.
     */
    private fun badgeExtraMargin(): Int {
        val adjust = if (isTV(context)) 14 else 9
        return dpToPixel(adjust, context)
    }

    /**
     * Switches every answer in whichever list is active to its done state; the cast expects each
     * child to be an answer view.
     */
    private fun markDone() {
        (if(needsScroll) findViewById<LinearLayout>(R.id.scrollContainer) else findViewById<LinearLayout>(R.id.container)).children.forEach {
            (it as ITGPollAnswerView).markDone()
        }
    }

    /**
     * Copies the tapped answer's icon and text into the wager, voted and result panels, then swaps
     * the answer list for the wager panel. A missing icon hides all three icon slots instead.
     */
    private fun startWager(answer: PollAnswer, answerView: ITGPollAnswerView){
        val drawable = answerView.findViewById<ImageView>(R.id.ivIcon).drawable
        selectedAnswer = answer
        // Arrows are hidden while the wager panel covers the list.
        deInitArrows()
        //set title image for wager screen
        if (drawable != null) {
            findViewById<ImageView>(R.id.ivWagerIcon).setImageDrawable(drawable)
            findViewById<ImageView?>(R.id.ivWagerVotedIcon)?.setImageDrawable(drawable)
            findViewById<ImageView>(R.id.ivWagerResultIcon).setImageDrawable(drawable)
        } else {
            findViewById<ImageView>(R.id.ivWagerIcon).visibility = View.GONE
            findViewById<ImageView?>(R.id.ivWagerVotedIcon)?.visibility = View.GONE
            findViewById<ImageView>(R.id.ivWagerResultIcon).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tvWagerAnswer).text = answer.answer
        findViewById<TextView?>(R.id.tvWagerVoted)?.text = answer.answer
        // Shows the initial stake and payout for the chosen answer before focus lands on the value
        // button.
        updateWagerDisplay()

        findViewById<LinearLayout>(R.id.container).visibility = View.GONE
        findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.GONE
        findViewById<LinearLayout>(R.id.scrollContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.wagerContainer).visibility = View.VISIBLE
        wagerValueButton.requestFocus()
    }

    /**
     * Shows a loading state, lets each answer view update its stats (the tapped one flagged), and
     * repeats that update after 1200 ms on the UI thread. It reports the answer and finishes
     * immediately instead of waiting for the host.
     */
    private fun actionPollAnswer(answer: PollAnswer, answerView: ITGPollAnswerView) {
        setIsLoading(true)
        val list = if(needsScroll) findViewById<LinearLayout>(R.id.scrollContainer) else findViewById<LinearLayout>(R.id.container)
        list.children.forEach {
            (it as ITGPollAnswerView).updateStatsAfterAnswering(answerView == it)
        }
        Timer("StatsDelay", false).schedule(object: TimerTask() {
            override fun run() {
                (context as? Activity)?.runOnUiThread {
                    list.children.forEach {
                        (it as ITGPollAnswerView).updateStatsAfterAnswering(answerView == it)
                    }
                }
            }
        }, 1200)
        // Stake and payout are null for a plain poll; the host's onComplete only clears the
        // loading state.
        listener?.didSelectPollAnswer(answer.answer,
            poll?.id ?: "",
            poll!!.questionType, null, null) {
            setIsLoading(false)
        }
        Log.d(javaClass.simpleName, "actionPollAnswer")
        completedAnswer()
    }

    /**
     * The stake is checked against current credits first; e.g. 25 credits with a stake of 30 shows
     * the not-enough-points prompt and submits nothing.
     */
    private fun actionWagerAnswer() {
        val info = pointsInfo
        if(info != null && info.creditPoints < wager) {
            listener?.showNotEnoughPoints()
            return
        }
        setIsLoading(true)
        val answer = selectedAnswer ?: return
        // Payout is stake times the answer's reward, rounded; e.g. 20 × 1.75 = 35.
        val wagerWin = (wager * answer.reward).roundToInt()
        // Unlike plain polls, the wager screen switches only after the host confirms through
        // onComplete.
        listener?.didSelectPollAnswer(answer.answer,
            poll?.id ?: "",
            poll!!.questionType,
            wager,
            wagerWin
        ) {
            setIsLoading(false)
            actionWagerAnswerComplete(answer)
        }
    }

    /**
     * Kidoodle shows the voted panel; the other designs show the result panel with the translated
     * submitted message. Both hide every answer list and then run the shared completion path.
     */
    private fun actionWagerAnswerComplete(answer: PollAnswer) {
        if(designType == DesignType.KIDOODLE) {
            didAnswer = true
            val votedContainer = findViewById<LinearLayout>(R.id.wagerVotedContainer)
            findViewById<LinearLayout>(R.id.wagerContainer).visibility = View.GONE
            votedContainer.visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.wagerContainer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wagerResultContainer).visibility = View.VISIBLE
            didAnswer = true
            findViewById<TextView>(R.id.tvWagerCompleted).text = translation.translate(
                Translation.PREDICTION_WAGER_SUBMITTED, mapOf(TranslationKey.ANSWER to answer.answer)
            )
        }
        findViewById<LinearLayout>(R.id.container).visibility = View.GONE
        findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.GONE
        findViewById<LinearLayout>(R.id.scrollContainer).visibility = View.GONE
        Log.d(javaClass.simpleName, "actionWagerAnswer")
        completedAnswer()
    }

    /**
     * Restores the wager result for an already answered wager poll from the stored answer text
     * alone; no icon is available, so the result icon is hidden.
     */
    private fun showPreviousWagerAnswer(answerText: String) {
        if(designType == DesignType.KIDOODLE) {
            val votedContainer = findViewById<LinearLayout>(R.id.wagerVotedContainer)
            findViewById<LinearLayout>(R.id.wagerContainer).visibility = View.GONE
            votedContainer.visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.ivWagerResultIcon).visibility = View.GONE
            findViewById<TextView>(R.id.tvWagerCompleted).text = translation.translate(
                Translation.PREDICTION_WAGER_SUBMITTED, mapOf(TranslationKey.ANSWER to answerText)
            )
            findViewById<LinearLayout>(R.id.wagerResultContainer).visibility = View.VISIBLE
        }
        findViewById<LinearLayout>(R.id.container).visibility = View.GONE
        findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.GONE
        findViewById<LinearLayout>(R.id.scrollContainer).visibility = View.GONE
        completedAnswer()
    }

    /**
     * Shared end of every answer path: it stops timer-driven closing, swaps the timer for the
     * points panel and focuses close. It shows a promotion that was not shown at start, then calls
     * the subclass hook.
     */
    private fun completedAnswer() {
        completed = true
        timerView.visibility = View.GONE
        findViewById<LinearLayout>(R.id.user_points).visibility = View.VISIBLE
        findViewById<TextView>(R.id.closeButton).requestFocus()
        if (poll != null && !poll!!.showPromotionAtStart()) {
            showPromotionIfNeeded(poll!!)
        }
        updateFocusAfterAnswer()
        didAnswerPoll()
    }

    /**
     * Returns from the wager panel to whichever answer list is in use, recomputes arrows and
     * refocuses the first answer; the stake value is kept.
     */
    private fun wagerBack() {
        if(needsScroll) {
            findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.scrollContainer).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
        }
        initArrows()
        findViewById<LinearLayout>(R.id.wagerContainer).visibility = View.GONE
        startFocus()
    }

    /**
     * The host forwards key events here; up and down change the stake only while the value button
     * has focus.
     */
    fun receivedKeyEvent(event: KeyEvent) {
        if(!wagerValueButton.isFocused) {
            return
        }
        when(event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> increaseWager()
            KeyEvent.KEYCODE_DPAD_DOWN -> decreaseWager()
        }
    }

    /**
     * The ceiling is current credits, or 100 without points info. With 35 credits, 20 goes to 30,
     * but 30 > 25 triggers the not-enough-points prompt instead of 40.
     */
    private fun increaseWager() {
        val maxValue = pointsInfo?.run { creditPoints.toInt() } ?: 100
        if(wager > maxValue - 10) {
            listener?.showNotEnoughPoints()
            return
        }
        wager += 10
        updateWagerDisplay()
    }

    /**
     * The floor is 10: a stake of 10 stays, and 20 drops to 10.
     */
    private fun decreaseWager() {
        if(wager < 20) {
            return
        }
        wager -= 10
        updateWagerDisplay()
    }

    @SuppressLint("SetTextI18n")
    private fun updateWagerDisplay() {
        val wagerWin = (wager * (selectedAnswer?.reward ?: 1.0)).roundToInt()
        if(designType == DesignType.DEFAULT) {
            wagerValueButton.text = "$wager/$wagerWin"
        } else {
            wagerValueButton.text = "$wager"
            findViewById<TextView>(R.id.wagerWinButton).text = "${wagerWin}"
        }
    }

    /**
     * The countdown is always cancelled, but the host is notified only until setIsClosing has been
     * called, so repeated closes send one request.
     */
    fun close(fromButton: Boolean) {
        Log.d(javaClass.simpleName, "close from btn $fromButton")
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

    /**
     * Already answered goes to close; otherwise the first answer, or close when there are no
     * answers.
     */
    open fun initialFocusView(didAnswer: Boolean): View {
        return if (didAnswer) {
            findViewById<TextView>(R.id.closeButton)
        } else {
            getAnswerViews().firstOrNull() ?: findViewById<TextView>(R.id.closeButton)
        }
    }

    /**
     * The as? cast drops any child that is not an answer view.
     */
    private fun getAnswerViews(): List<ITGPollAnswerView> {
        return (if(needsScroll) findViewById<LinearLayout>(R.id.scrollContainer) else findViewById<LinearLayout>(R.id.container)).children.toList().mapNotNull { it as? ITGPollAnswerView }
    }

    /**
     * The total is time × 1000 ms with 1 s ticks. Each tick subtracts one from time rather than
     * reading millisUntilFinished, and maxTime fixes the starting value for the slice ratio.
     */
    private fun startTimer() {
        val maxTime = time
        displayTime(maxTime)
        countDownTimer = object : CountDownTimer(time.toLong() * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                time -= 1
                displayTime(maxTime)
            }

            // On expiry the display is forced to zero, and the slip closes itself only when no
            // answer completed it.
            override fun onFinish() {
                time = 0
                displayTime(maxTime)
                if (!completed) {
                    close(false)
                }
            }
        }
        countDownTimer?.start()
    }

    internal fun displayTime(maxTime: Int) {
        // With timer images the text is hidden and a slice is picked by elapsed share. E.g. 10
        // slices, maxTime 30, time 12 gives 10 × 18 / 30 = 6; at time 0 the index 10 is clamped to
        // the last slice, 9.
        if(timerSlices.isNotEmpty()) {
            findViewById<TextView?>(R.id.timerText)?.visibility = View.GONE
            findViewById<TextView?>(R.id.timerText2)?.visibility = View.GONE
            val index = (timerSlices.size * (maxTime - time))/ maxTime
            findViewById<ImageView?>(R.id.ivTimer)?.setImageBitmap(timerSlices.getOrNull(index.coerceAtMost(timerSlices.size - 1)))
        } else {
            // Without images the time is shown as text: 45 s shows "45" plus the seconds label,
            // and 75 s uses the minutes and seconds templates with 1 and 15.
            val minutes = time / 60
            val seconds = time % 60
            if (minutes == 0) {
                findViewById<TextView>(R.id.timerText).text = "$seconds"
                findViewById<TextView>(R.id.timerText2).text = translation.translate(Translation.GENERAL_SECONDS)
            } else {
                findViewById<TextView>(R.id.timerText).text = translation.translate(
                    Translation.GENERAL_MINUTES_COMP, mapOf(TranslationKey.NUMBER to "$minutes"))
                findViewById<TextView>(R.id.timerText2).text = translation.translate(
                    Translation.GENERAL_SECONDS_COMP, mapOf(TranslationKey.NUMBER to "$seconds"))
            }
        }
    }

    /**
     * Called by the host when closing starts; afterwards close stops notifying and updateInfo
     * returns at once.
     */
    override fun setIsClosing() {
        isClosing = true
    }

    override fun updatePoints(info: ITGPointsInfo) {
        // Up to one decimal place with grouping, e.g. 1234.56 becomes "1,234.6" and 1000.0 becomes
        // "1,000"; the separators follow the default locale.
        val fr = DecimalFormat("#,##0.#")
        val credits = fr.format(info.creditPoints)
        val expoints = fr.format(info.exPoints)
        findViewById<TextView?>(R.id.tvCredits)?.text = credits
        findViewById<TextView?>(R.id.tvExPoints)?.text = expoints
        findViewById<TextView?>(R.id.tvLevel)?.text = info.level.toString()
    }

    /**
     * Applies live vote totals. The views refresh only when the new sum exceeds the stored one,
     * and each view is matched to its answer by exact text; views with no match keep their old
     * stats.
     */
    internal fun updateInfo(poll: Poll) {
        if(isClosing) {
            return
        }
        val total = if (poll.answers.isNotEmpty()) {
            poll.answers.map { it.totals }.reduce { acc, i -> acc + i }
        } else {
            0
        }
        if(total > totalVotes) {
            totalVotes = total
            (if(needsScroll) findViewById<LinearLayout>(R.id.scrollContainer) else findViewById<LinearLayout>(R.id.container)).children.forEach {
                val v = (it as ITGPollAnswerView)
                val ans = poll.answers.firstOrNull { ans -> ans.answer == v.answer }
                if(ans != null) {
                    v.setStats(ans.totals, total)
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    internal fun didClosePoll() {
        didEnd = true
        if (!didAnswer) {
            val isPrediction = poll?.questionType == "prediction"
            val closedString =
                translation.translate(if(isPrediction) Translation.PREDICTION_CLOSED else Translation.POLL_CLOSED)
            findViewById<TextView>(R.id.tvQuestion).text =
                "${poll?.question ?: ""} [$closedString]"
            completed = true
            timerView.visibility = View.GONE
            markDone()
            listener?.didEndPoll()
        }
    }

    /**
     * Replaces the question area with an error message: the already-answered text when
     * repeatedAnswer is true, a generic one otherwise. It sets completed so the timer won't close
     * the slip.
     */
    internal fun showError(repeatedAnswer: Boolean) {
        completed = true
        val errorKey = if (repeatedAnswer) Translation.ERROR_ALREADY_ANSWERED else Translation.ERROR_CONTENT
        findViewById<TextView>(R.id.tvError).text = translation.translate(errorKey)
        findViewById<ImageView?>(R.id.logo_itg)?.visibility = View.GONE
        findViewById<FrameLayout?>(R.id.flErrorSection)?.visibility = View.VISIBLE
        findViewById<ImageView?>(R.id.errorIcon)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.closeButton).requestFocus()
        findViewById<LinearLayout?>(R.id.flipContainer)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.questionContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.errorContainer).visibility = View.VISIBLE
        didShowError(repeatedAnswer)
    }

    /**
     * Empty hooks for subclasses, called after an answer completes, after an error is shown, and
     * at the end of configure.
     */
    open fun didAnswerPoll() {}
    open fun didShowError(repeatedAnswer: Boolean) {}
    open fun didLoadView() {}

    /**
     * Empty string until a poll has been configured.
     */
    override fun getID(): String {
        return poll?.id ?: ""
    }

    /**
     * Shows the poll's promotion after its delay in milliseconds, posted back to the UI thread;
     * with no promotion or no Activity context nothing is shown.
     */
    private fun showPromotionIfNeeded(poll: Poll) {
        val promotion = poll.promotion ?: return
        Timer("delay", false).schedule(object: TimerTask() {
            override fun run() {
                (context as? Activity)?.runOnUiThread {
                    showPromotion(promotion)
                }
            }
        }, promotion.delay)
    }

    /**
     * Builds the promotion view in advance, hidden; nothing is built without a non-empty
     * smart_tv_img. A display promotion goes first in the main container and a flip promotion
     * first in the flip container, if that exists.
     */
    private fun preparePromotion(promotion: Promotion?, resourceBaseURL: String) {
        if (promotion == null) {
            return
        }
        if (promotion.smart_tv_img.isNullOrEmpty()) {
            return
        }
        if (promotion.promotionType == PromotionType.DISPLAY) {
            val view = PromotionView(context)
            view.configure(promotion, resourceBaseURL)
            view.visibility = View.GONE
            findViewById<LinearLayout>(R.id.mainContainer).addView(view, 0)
            promotionView = view
        } else if (promotion.promotionType == PromotionType.FLIP) {
            val view = PromotionFlipView(context)
            view.configure(promotion, resourceBaseURL)
            findViewById<LinearLayout?>(R.id.flipContainer)?.addView(view, 0)
            promotionFlipView = view
        }
    }

    /**
     * Repeats the image check made in preparePromotion, so it shows only what was prepared: it
     * animates in a display promotion or fades in a flip promotion.
     */
    private fun showPromotion(promotion: Promotion?) {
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
            findViewById<LinearLayout?>(R.id.flipContainer)?.visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            findViewById<LinearLayout?>(R.id.flipContainer)?.animation = animation
            findViewById<LinearLayout?>(R.id.flipContainer)?.startAnimation(animation)
            promotionFlipView?.adjustAndAnimateIn()
            // setFocusable(int) requires API 26, so on older systems the answers stay focusable
            // while the flip promotion is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // keep focus away from the answers while the flip promotion is shown
                (if(needsScroll) findViewById<LinearLayout>(R.id.scrollContainer) else findViewById<LinearLayout>(R.id.container)).children.forEach {
                    (it as ITGPollAnswerView).findViewById<Button>(R.id.answerButton).setFocusable(View.NOT_FOCUSABLE)
                }
                findViewById<HorizontalScrollView>(R.id.scroller).setFocusable(View.NOT_FOCUSABLE)
            }
        }
    }

    /**
     * Collects every text view present in the current layout (missing optional ones are filtered
     * out) and passes them to the design for the active design type; without design info the
     * layout keeps its built-in styling.
     */
    private fun applyDesign(designInfo: DesignInfo?, itgEnvironment: ITGEnvironment, font: Font?, imageSize: ImageSize) {
        if (designInfo == null) {
            return
        }

        val labels = listOf(
            findViewById<TextView>(R.id.tvQuestion),
            findViewById<TextView>(R.id.closeButton),
            findViewById<Button?>(R.id.menuButton),
            findViewById<Button?>(R.id.userAreaButton),
            findViewById<Button?>(R.id.menuButton),
            findViewById<TextView>(R.id.timerText),
            findViewById<TextView>(R.id.timerText2),
            findViewById<TextView>(R.id.tvLevelLabel),
            findViewById<TextView>(R.id.tvCreditsLabel),
            findViewById<TextView>(R.id.tvLevel),
            findViewById<TextView>(R.id.tvCredits),
            findViewById<TextView?>(R.id.itg_bottom_btn_center),
            findViewById<TextView>(R.id.wagerSubmitButton),
            findViewById<TextView>(R.id.wagerBackButton),
            findViewById<TextView>(R.id.wagerValueButton),
            findViewById<TextView>(R.id.tvWagerAnswer),
            findViewById<TextView>(R.id.tvWagerCompleted),
            findViewById<TextView>(R.id.tvExPoints),
            findViewById<TextView?>(R.id.tvWagerVoted),

            findViewById<TextView?>(R.id.tvWagerWinLabel),
            findViewById<TextView?>(R.id.tvWagerWinLabelCompleted),
            findViewById<TextView?>(R.id.tvWagerValueLabel),
            findViewById<TextView?>(R.id.wagerWinButton),
            findViewById<TextView?>(R.id.tvWagerOdds),
            findViewById<TextView?>(R.id.tvWagerOddsCompleted),
            findViewById<TextView?>(R.id.tvWagerOddsVoted),
            findViewById<TextView?>(R.id.tvWagerVotedMsg1),
            findViewById<TextView?>(R.id.tvWagerVotedMsg2),
            findViewById<TextView?>(R.id.tvWagerValueLabelCompleted),
            findViewById<TextView?>(R.id.wagerValueButtonCompleted),
            findViewById<TextView?>(R.id.wagerWinButtonCompleted),
        ).filterNotNull()

        if (designType == DesignType.DEFAULT) {
            applyDefaultDesign(designInfo, font, itgEnvironment, labels)
        } else {
            applyKidoodleDesign(designInfo, font, itgEnvironment, labels, imageSize)
        }
    }

    /**
     * Styles the Kidoodle slip in order: borders, section weights, per-section visibility and
     * backgrounds, the timer when configured, then image sizes. Its last step tints the arrow
     * container with the answer button colour.
     */
    private fun applyKidoodleDesign(designInfo: DesignInfo, font: Font?, itgEnvironment: ITGEnvironment, labels: List<TextView>, imageSize: ImageSize) {
        // Extract border setting (default to false if mainSlip is null)
        val showBorderSettings = designInfo.mainSlip?.generalSettings?.showBorder ?: false

        // Apply border configuration
        setupBorders(showBorderSettings, generalSettings = designInfo.mainSlip?.generalSettings)

        // Update view weights for flexible layout
        updateViewWeights(designInfo)

        // Setup individual sections
        designInfo.mainSlip?.let { mainSlip ->
            setupSections(mainSlip, itgEnvironment)
        }

        // Setup timer if available
        designInfo.mainSlip?.timerSettings?.let { timer ->
            KidoodleSlipExtensions.setupTimer(this, timer, designInfo.mainSlip?.generalSettings?.showBorder ?: false, itgEnvironment)
        }

        // Setup image size mode
        setupImageSizeMode(imageSize)

        findViewById<FrameLayout?>(R.id.flArrowContainer)?.let { c ->
            ViewUtils.setBackgroundTintHexColor(c, designInfo.mainSlip?.answerSettings?.buttonColor)
        }
    }

    /**
     * Any section flag missing from the settings counts as shown; a hidden section also skips its
     * styling.
     */
    private fun setupSections(mainSlip: MainSlip, itgEnvironment: ITGEnvironment) {
        // Setup logo section
        val showLogoSection = mainSlip.generalSettings?.logoSettingsShow ?: true
        // Setup question section
        val showQuestionSection = mainSlip.generalSettings?.questionSettingsShow ?: true
        // Setup answer section
        val showAnswerSection = mainSlip.generalSettings?.answerSettingsShow ?: true
        // Setup timer section
        val showTimerSection = mainSlip.generalSettings?.timerSettingsShow ?: true

        findViewById<FrameLayout>(R.id.flLogoSection).visibility = if(showLogoSection) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.flQuestionSection).visibility = if(showQuestionSection) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.flAnswerSection).visibility = if(showAnswerSection) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.flTimerSection).visibility = if(showTimerSection) View.VISIBLE else View.GONE

        if(showLogoSection && mainSlip.logoSettings != null) {
            setupLogoSection(mainSlip.logoSettings!!, itgEnvironment)
        }
        if(showQuestionSection  && mainSlip.questionSetings != null) {
            setupQuestionSection(mainSlip.questionSetings!!, itgEnvironment)
        }
        if(showAnswerSection && mainSlip.answerSettings != null) {
            setupAnswerSection(mainSlip.answerSettings!!, itgEnvironment)
        }
    }

    /**
     * Only an explicit false selects the flat colour; null or true uses the background image when
     * one is set.
     */
    private fun setupLogoSection(logoSettings: LogoSettings, itgEnvironment: ITGEnvironment) {
        // Setup background
        if (logoSettings.showBackgroundImage == false) {
            ViewUtils.setBackgroundHexColor(findViewById(R.id.ll_logo_container), logoSettings.backgroundColor)
        } else if (!logoSettings.backgroundImage.isNullOrEmpty()) {
            ImageUtils.setBackgroundImage(findViewById(R.id.ll_logo_container), logoSettings.backgroundImage, itgEnvironment)
        }

        if (!logoSettings.logoImage.isNullOrBlank() && findViewById<ImageView?>(R.id.logo_itg) != null) {
            val url = itgEnvironment.prepareImageUrl(logoSettings.logoImage)
            // Clears the old logo before Picasso loads the new one, so the previous image does not
            // stay visible while it loads.
            findViewById<ImageView?>(R.id.logo_itg)?.setImageDrawable(null)
            Picasso.get().load(url).into(findViewById<ImageView?>(R.id.logo_itg))
        }
    }


    /**
     * Same background rule as the logo section, applied to the question text view, followed by its
     * text colour.
     */
    private fun setupQuestionSection(questionSettings: QuestionSettings, itgEnvironment: ITGEnvironment) {
        // Setup background
        if (questionSettings.showBackgroundImage == false) {
            ViewUtils.setBackgroundHexColor(findViewById(R.id.tvQuestion), questionSettings.backgroundColor)
        } else if (!questionSettings.backgroundImage.isNullOrEmpty()) {
            ImageUtils.setBackgroundImage(findViewById(R.id.tvQuestion), questionSettings.backgroundImage, itgEnvironment)
        }

        // Setup text color
        TextViewUtils.setTextHexColor(findViewById(R.id.tvQuestion), questionSettings.textColor)
    }

    /**
     * Same background rule, applied to the answer background frame.
     */
    private fun setupAnswerSection(answerSettings: AnswerSettings, itgEnvironment: ITGEnvironment) {
        // Setup background
        if (answerSettings.showBackgroundImage == false) {
            ViewUtils.setBackgroundHexColor(findViewById(R.id.flAnswerBackground), answerSettings.backgroundColor)
        } else if (!answerSettings.backgroundImage.isNullOrEmpty()) {
            ImageUtils.setBackgroundImage(findViewById(R.id.flAnswerBackground), answerSettings.backgroundImage, itgEnvironment)
        }
    }

    private fun setupBorders(enabled: Boolean, generalSettings: GeneralSettings?) {
        // With borders on, the four sections get the configured border colour, or a built-in hex
        // fallback when none is set, plus 4 dp of spacing; with borders off they are transparent
        // and the spacing is 0. parseColor throws on a malformed colour string.
        val backgroundColor = if(enabled) Color.parseColor(generalSettings?.borderColor ?: "#262626") else Color.TRANSPARENT
        findViewById<FrameLayout?>(R.id.flLogoSection)?.setBackgroundColor(backgroundColor)
        findViewById<FrameLayout?>(R.id.flQuestionSection)?.setBackgroundColor(backgroundColor)
        findViewById<FrameLayout?>(R.id.flAnswerSectionBackground)?.setBackgroundColor(backgroundColor)
        findViewById<FrameLayout?>(R.id.flTimerSection)?.setBackgroundColor(backgroundColor)

        val padding = if(enabled) {
            dpToPixel(4, context)
        } else 0

        // Apply vertical margins to logo container
        val logoLayoutParams = findViewById<LinearLayout>(R.id.ll_logo_container).layoutParams as ViewGroup.MarginLayoutParams?
        logoLayoutParams!!.topMargin = padding
        logoLayoutParams.bottomMargin = padding
        findViewById<LinearLayout>(R.id.ll_logo_container).layoutParams = logoLayoutParams

        // Apply vertical margins to question TextView
        val questionLayoutParams = findViewById<TextView>(R.id.tvQuestion).layoutParams as ViewGroup.MarginLayoutParams?
        questionLayoutParams!!.topMargin = padding
        questionLayoutParams.bottomMargin = padding
        findViewById<TextView>(R.id.tvQuestion).layoutParams = questionLayoutParams

        // Apply vertical margins to question TextView
        val answerLayoutParams = findViewById<TextView>(R.id.tvQuestion).layoutParams as ViewGroup.MarginLayoutParams?
        answerLayoutParams!!.topMargin = padding
        answerLayoutParams.bottomMargin = padding
        findViewById<TextView>(R.id.tvQuestion).layoutParams = answerLayoutParams

        // Apply vertical padding to answer and timer sections
        val answerLayout = findViewById<FrameLayout?>(R.id.flAnswerLayout)
        // Vertical padding only; the horizontal padding of the answer and timer sections is kept.
        answerLayout?.setPadding(answerLayout.paddingLeft, padding, answerLayout.paddingRight, padding)
        val slipOutlineMargin = findViewById<FrameLayout?>(R.id.flTimerSection)
        slipOutlineMargin?.setPadding(slipOutlineMargin.paddingLeft, padding, slipOutlineMargin.paddingRight, padding)

        // The answer layout gets the border padding on its leading edge: right in RTL, left
        // otherwise.
        if(Translation.isRTL()) {
            findViewById<FrameLayout?>(R.id.flAnswerLayout)?.setPadding(findViewById<FrameLayout?>(R.id.flAnswerLayout)!!.paddingLeft, findViewById<View?>(R.id.flAnswerLayout)!!.paddingTop, padding, findViewById<FrameLayout?>(R.id.flAnswerLayout)!!.paddingBottom)
        } else {
            findViewById<FrameLayout?>(R.id.flAnswerLayout)?.setPadding(padding, findViewById<FrameLayout?>(R.id.flAnswerLayout)!!.paddingTop, findViewById<FrameLayout?>(R.id.flAnswerLayout)!!.paddingRight, findViewById<FrameLayout?>(R.id.flAnswerLayout)!!.paddingBottom)
        }

        // Apply start margin to question, extra container and logo container
        listOf(
            findViewById<TextView>(R.id.tvQuestion),
            findViewById<View>(R.id.llExtraContainer),
            findViewById<LinearLayout>(R.id.ll_logo_container),
        ).filterNotNull().forEach {
            // Sets each view's start margin to the border padding, so the gap collapses to 0 when
            // borders are off.
            val outerMargin = (it.layoutParams as ViewGroup.MarginLayoutParams)
            outerMargin.marginStart = padding
            it.layoutParams = outerMargin
        }
    }

    /**
     * Width percentages become layout weights, so they work as ratios and need not add up to 100.
     * E.g. 20/40/30/10 splits the shared width in those proportions, assuming zero base widths; a
     * missing percentage keeps the layout's weight.
     */
    private fun updateViewWeights(designInfo: DesignInfo) {
        // Update logo section weight
        designInfo.mainSlip?.generalSettings?.logoSettingsWidthPercent?.let {
            findViewById<FrameLayout?>(R.id.flLogoSection)?.let { logoSection ->
                val params = logoSection.layoutParams as LinearLayout.LayoutParams
                params.weight = it.toFloat()
                logoSection.layoutParams = params
            }
        }

        // Update question section weight
        designInfo.mainSlip?.generalSettings?.questionSettingsWidthPercent?.let {
            findViewById<FrameLayout?>(R.id.flQuestionSection)?.let { questionSection ->
                val params = questionSection.layoutParams as LinearLayout.LayoutParams
                params.weight = it.toFloat()
                questionSection.layoutParams = params
            }
        }

        // Update answer section weight
        designInfo.mainSlip?.generalSettings?.answerSettingsWidthPercent?.let {
            findViewById<FrameLayout?>(R.id.flAnswerSection)?.let { answerSection ->
                val params = answerSection.layoutParams as LinearLayout.LayoutParams
                params.weight = it.toFloat()
                answerSection.layoutParams = params
            }
        }

        // Update timer section weight
        designInfo.mainSlip?.generalSettings?.timerSettingsWidthPercent?.let {
            findViewById<FrameLayout?>(R.id.flTimerSection)?.let { timerSection ->
                val params = timerSection.layoutParams as LinearLayout.LayoutParams
                params.weight = it.toFloat()
                timerSection.layoutParams = params
            }
        }

        // Trigger layout refresh
        findViewById<FrameLayout?>(R.id.flLogoSection)?.requestLayout()
        findViewById<FrameLayout?>(R.id.flTimerSection)?.requestLayout()
        findViewById<FrameLayout?>(R.id.flAnswerSection)?.requestLayout()
        findViewById<FrameLayout?>(R.id.flQuestionSection)?.requestLayout()
    }

    /**
     * Tints separators, picks and loads the background, colours and fonts the labels, tints the
     * buttons and arrows, and loads the logo.
     */
    private fun applyDefaultDesign(designInfo: DesignInfo, font: Font?, itgEnvironment: ITGEnvironment, labels: List<TextView>) {
        findViewById<FrameLayout?>(R.id.flDeliminator)?.let { c ->
            ViewUtils.setBackgroundTintHexColor(c, designInfo.defaultButton?.backgroundColor)
        }
        ViewUtils.setBackgroundTintHexColor(findViewById<FrameLayout?>(R.id.flDeliminatorEnd), designInfo.defaultButton?.backgroundColor)
        ViewUtils.setBackgroundTintHexColor(findViewById<LinearLayout?>(R.id.separator), designInfo.defaultButton?.backgroundColor)
        // TV uses the default background; mobile prefers the portrait image in portrait, then the landscape image, then the default.
        val isTV = isTV(context)
        orientatedBackground = !isTV
            && designInfo.backgroundImageMobilePortrait?.isNotBlank() == true
            && designInfo.backgroundImageMobileLandscape?.isNotBlank() == true
        val isPortrait = context.isPortrait()
        // Example: a phone in portrait with a portrait image uses it; a phone without one uses the
        // landscape image if set, else the general image; TV always uses the general image.
        val bgImage = if (isTV) {
            designInfo.backgroundImage
        } else {
            if (isPortrait && designInfo.backgroundImageMobilePortrait?.isNotBlank() == true) {
                designInfo.backgroundImageMobilePortrait
            } else {
                if (designInfo.backgroundImageMobileLandscape?.isNotBlank() == true) {
                    designInfo.backgroundImageMobileLandscape
                } else {
                    designInfo.backgroundImage
                }
            }
        }
        if (!bgImage.isNullOrBlank()) {
            // Removes the layout background and fills black until the remote bitmap arrives; a
            // failed load leaves it black.
            findViewById<LinearLayout>(R.id.activityContainer).background = null
            findViewById<LinearLayout>(R.id.activityContainer).setBackgroundColor(Color.parseColor("#000000"))
            val url = itgEnvironment.prepareImageUrl(bgImage)
            backgroundTarget = (object : Target {
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                // Picasso may deliver off the main thread, so the background is set on the UI
                // thread and the target released afterwards.
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    (context as? Activity)?.let {
                        it.runOnUiThread {
                            if (bitmap != null) {
                                findViewById<LinearLayout>(R.id.activityContainer).background = BitmapDrawable(resources, bitmap.flipIfNeeded())
                            }
                            backgroundTarget = null
                        }
                    }
                }
            })
            Picasso.get()
                .load(url)
                .into(backgroundTarget!!)
        }
        // The character text colour, when present, is applied to every collected label.
        if(!designInfo.character?.textColor.isNullOrBlank()) {
            val color = Color.parseColor(designInfo.character?.textColor)
            labels.forEach {
                it.setTextColor(color)
            }
        }

        // Fonts
        with(RemoteFontManager) {
            labels.applyFont(
                this@ITGPollView,
                designInfo.character?.fontFamily,
                font,
                itgEnvironment.resourceBaseURL
            )
        }
        // The design's button colour replaces the default gradients from setLayoutDirection and
        // tints the loading spinner, arrows and separator.
        if(!designInfo.defaultButton?.backgroundColor.isNullOrBlank()) {
            val color = Color.parseColor(designInfo.defaultButton!!.backgroundColor)
            findViewById<ProgressBar?>(R.id.loadingIndicator)?.indeterminateTintList = ColorStateList.valueOf(color)
            wagerValueButton.setGradient(color, primary = true, mirrored = Translation.isRTL(), context, true)
            arrayListOf<View>(
                wagerSubmitButton,
                wagerBackButton
            ).forEach {
                it.setGradient(color, primary = true, mirrored = Translation.isRTL(), context)
            }
            arrayListOf<View>(
                findViewById<Button>(R.id.userAreaButton),
                findViewById<Button>(R.id.menuButton),
                findViewById<TextView>(R.id.closeButton)
            ).forEach {
                it.setGradient(color, primary = false, mirrored = Translation.isRTL(), context)
            }
            findViewById<ImageView?>(R.id.arrowDown)?.imageTintList = ColorStateList.valueOf(color)
            findViewById<ImageView?>(R.id.arrowUp)?.imageTintList = ColorStateList.valueOf(color)
            findViewById<ImageButton?>(R.id.arrowDownButton)?.imageTintList = ColorStateList.valueOf(color)
            findViewById<ImageButton?>(R.id.arrowUpButton)?.imageTintList = ColorStateList.valueOf(color)
            findViewById<LinearLayout>(R.id.separator).backgroundTintList = ColorStateList.valueOf(color)
        }
        if (!designInfo.logoImage.isNullOrBlank() && findViewById<ImageView?>(R.id.logo_itg) != null) {
            val url = itgEnvironment.prepareImageUrl(designInfo.logoImage)
            findViewById<ImageView?>(R.id.logo_itg)?.setImageDrawable(null)
            Picasso.get().load(url).into(findViewById<ImageView?>(R.id.logo_itg))
        }
    }

    /**
     * Stops focus from leaving the account button on its outer side after answering; scrolling
     * layouts are left unchanged.
     */
    private fun updateFocusAfterAnswer() {
        if(needsScroll) return // just don't change focus with scrolling
        if(translation.isRTL()) {
            findViewById<Button>(R.id.userAreaButton).nextFocusRightId = R.id.userAreaButton
        } else {
            findViewById<Button>(R.id.userAreaButton).nextFocusLeftId = R.id.userAreaButton
        }
    }

    /**
     * Hides the arrow at once, then decides 100 ms later, after layout, whether to show it.
     * Direction 1 checks for more content to the right and -1 to the left in RTL; the same result
     * sets the last item's end margin.
     */
    private fun initArrows() {
        deInitArrows()
        postDelayed({
            val scroller = findViewById<HorizontalScrollView>(R.id.scroller)

            val arrowEnabled = scroller.visibility == View.VISIBLE &&
                    findViewById<HorizontalScrollView>(R.id.scroller).canScrollHorizontally(if (Translation.isRTL()) -1 else 1)

            flArrow.visibility = if (arrowEnabled) View.VISIBLE else View.GONE
            setupLastItemMargin(arrowEnabled)
            // Rotates the arrow a quarter turn to point toward the hidden content: -90° in RTL,
            // 90° otherwise.
            findViewById<ImageView?>(R.id.ivArrow)?.rotation = if (translation.isRTL()) -90f else 90f
        }, 100)
    }

    private fun deInitArrows() {
        flArrow.visibility = View.GONE
        setupLastItemMargin(false)
    }

    /**
     * Only the last scroller item gets the larger end margin, leaving room for the arrow when it
     * is visible.
     */
    private fun setupLastItemMargin(isArrowVisible: Boolean) {
        // Get the last child of the scrollContainer
        val scrollContainer = findViewById<LinearLayout>(R.id.scrollContainer)
        val lastItem = scrollContainer.children.lastOrNull()

        // Set the end margin based on arrow visibility
        lastItem?.let {
            val marginEnd = resources.getDimensionPixelSize(
                if (isArrowVisible) R.dimen.slip_content_margin_end_arrow_enabled
                else R.dimen.slip_content_margin_end_arrow_disabled
            )

            val layoutParams = it.layoutParams as MarginLayoutParams
            layoutParams.marginEnd = marginEnd
            it.layoutParams = layoutParams
        }
    }

    /**
     * While loading, the spinner shows and the answer and wager areas fade to half opacity; they
     * are not disabled.
     */
    private fun setIsLoading(isLoading: Boolean) {
        findViewById<ProgressBar?>(R.id.loadingIndicator)?.visibility = if (isLoading) View.VISIBLE else View.GONE
        arrayListOf<ViewGroup?>(
            findViewById<LinearLayout>(R.id.container),
            findViewById<HorizontalScrollView>(R.id.scroller),
            findViewById<LinearLayout>(R.id.wagerContainer),
            findViewById<LinearLayout>(R.id.wagerResultContainer)
        ).filterNotNull().forEach {
            it.alpha = if(isLoading) LOADING_ALPHA else NORMAL_ALPHA
        }
    }

    /**
     * Kidoodle only: uses the taller slip height and pushes the answer, timer and wager content
     * down by the lift margin. It gives the arrow its own offset and zeroes the answer layout's
     * top margin.
     */
    private fun enableTopLift() {
        if (designType == DesignType.KIDOODLE) {
            // Raise the slip height and lift the content views
            val activityContainer = findViewById<LinearLayout>(R.id.activityContainer)
            val params = activityContainer.layoutParams
            params.height = resources.getDimensionPixelSize(R.dimen.slip_tv_lifted_height)
            activityContainer.layoutParams = params

            val liftPx = resources.getDimensionPixelOffset(R.dimen.slip_tv_lift_top)

            listOfNotNull<ViewGroup?>(
                findViewById<FrameLayout?>(R.id.flAnswerBackground),
                findViewById<FrameLayout?>(R.id.flTimerSection),
                findViewById<LinearLayout?>(R.id.llWagerContent),
                findViewById<LinearLayout?>(R.id.llWagerResultContent),
                findViewById<LinearLayout?>(R.id.llWagerVotedContent)
            ).forEach { view ->
                (view.layoutParams as MarginLayoutParams).let { lp ->
                    lp.topMargin = liftPx
                    view.layoutParams = lp
                }
            }
            (flArrow.layoutParams as MarginLayoutParams).let { lp ->
                lp.topMargin = resources.getDimensionPixelSize(R.dimen.slip_tv_content_lift_top)
                flArrow.layoutParams = lp
            }

            findViewById<ConstraintLayout>(R.id.clAnswerLayout).let { view ->
                (view.layoutParams as MarginLayoutParams).let { lp ->
                    lp.topMargin = 0
                    view.layoutParams = lp
                }
            }
        }
    }

    /**
     * Kidoodle only: undoes enableTopLift by returning to the base height and zeroing every margin
     * that was lifted.
     */
    private fun disableTopLift() {
        if (designType == DesignType.KIDOODLE) {
            // Reset activity container height to base value
            val activityContainer = findViewById<LinearLayout>(R.id.activityContainer)
            val params = activityContainer.layoutParams
            params.height = resources.getDimensionPixelSize(R.dimen.slip_tv_base_height)
            activityContainer.layoutParams = params

            // Restore original margins by setting them to 0 for the lifted set
            listOfNotNull<ViewGroup?>(
                findViewById<FrameLayout?>(R.id.flAnswerBackground),
                findViewById<FrameLayout?>(R.id.flTimerSection),
                findViewById<LinearLayout?>(R.id.llWagerContent),
                findViewById<LinearLayout?>(R.id.llWagerResultContent),
                findViewById<LinearLayout?>(R.id.llWagerVotedContent)
            ).forEach { view ->
                ( view.layoutParams as MarginLayoutParams).let { lp ->
                    lp.topMargin = 0
                    view.layoutParams = lp
                }
            }
            (flArrow.layoutParams as MarginLayoutParams).let { lp ->
                lp.topMargin = 0
                flArrow.layoutParams = lp
            }

            findViewById<ConstraintLayout>(R.id.clAnswerLayout).let { view ->
                (view.layoutParams as MarginLayoutParams).let { lp ->
                    lp.topMargin = 0
                    view.layoutParams = lp
                }
            }
        }
    }

    /**
     * LARGE turns the lift on and any other size turns it off; each known size then picks its own
     * icon margin dimensions, and unknown values change nothing more.
     */
    private fun setupImageSizeMode(imageSize: ImageSize) {
        if (imageSize == ImageSize.LARGE) {
            enableTopLift()
        } else {
            disableTopLift()
        }
        when(imageSize) {
            ImageSize.LARGE -> setupImageSizeMode(R.dimen.slip_image_large_vertical_margin, R.dimen.slip_content_large_start_margin)
            ImageSize.MIDDLE -> setupImageSizeMode(R.dimen.slip_image_middle_vertical_margin, R.dimen.slip_content_middle_start_margin)
            ImageSize.SMALL -> setupImageSizeMode(R.dimen.slip_image_small_vertical_margin, R.dimen.slip_content_small_start_margin)
            else -> {}
        }
    }

    /**
     * Applies the chosen vertical and start margins to the three wager icons that exist in the
     * current layout.
     */
    private fun setupImageSizeMode(@DimenRes imageVerticalMargin: Int, @DimenRes imageStartMargin: Int) {

        // Set margin values
        val imageMargin = resources.getDimensionPixelSize(imageVerticalMargin)

        // Apply to each view
        listOfNotNull<ImageView?>(findViewById(R.id.ivWagerResultIcon), findViewById(R.id.ivWagerVotedIcon), findViewById(R.id.ivWagerIcon)).forEach { view ->
            (view.layoutParams as MarginLayoutParams).let { lp ->
                lp.topMargin = imageMargin
                lp.bottomMargin = imageMargin
                lp.marginStart = resources.getDimensionPixelSize(imageStartMargin)
                view.layoutParams = lp
            }
        }
    }

    /**
     * Opacity of the answer and wager areas in their normal and loading states.
     */
    companion object {
        private const val NORMAL_ALPHA = 1.0f
        private const val LOADING_ALPHA = 0.5f
    }
}
