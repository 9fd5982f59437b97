/*
 * Renders one poll or wager prediction as an on-screen slip and drives it from setup to
 * completion. configure() fills the question, builds one ITGPollAnswerView per answer into either
 * a plain row or a horizontal scroller, and then starts a countdown or shows the finished state. A
 * tap on a plain poll goes through actionPollAnswer; a tap on a wager poll opens the wager screen,
 * where the stake is adjusted, submitted through actionWagerAnswer and confirmed in
 * actionWagerAnswerComplete. Every path ends in completedAnswer. The flags didAnswer, didEnd and
 * completed, the stake and the chosen answer are shared by these methods, and java.util.Timer
 * callbacks reach the UI thread through the hosting Activity. The host pushes live vote totals
 * through updateInfo and the end of a poll through didClosePoll.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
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
import androidx.core.graphics.drawable.toDrawable
import androidx.core.graphics.toColorInt
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding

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
import com.valnolio.inthegametv.utils.ImageUtils.setBackgroundImage
import com.valnolio.inthegametv.utils.KidoodleSlipExtensions.setupTimer
import com.valnolio.inthegametv.utils.RemoteFontManager.applyFont
import com.valnolio.inthegametv.utils.TextViewUtils.setTextHexColor
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.ViewUtils.setBackgroundHexColor
import com.valnolio.inthegametv.utils.ViewUtils.setBackgroundTintHexColor
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.flipIfNeeded
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.setGradient

import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

/**
 * Views are looked up by id on every use, so the inflated layout decides which optional pieces
 * exist. Lookups written with ?. tolerate ids that a layout leaves out; the others expect the id
 * to be present.
 */
open class ITGPollView : LifecycleAwareLinearLayout, ITGInteraction {

    /**
     * Alpha levels that setIsLoading switches between, dimming the answer and wager containers
     * while a submission waits for the host's onComplete callback.
     */
    companion object {
        private const val NORMAL_ALPHA: Float = 1.0f
        private const val LOADING_ALPHA: Float = 0.5f
    }

    /**
     * Callbacks to the host. didSelectPollAnswer gets wager and wagerWin as null for plain polls
     * and as whole numbers for wagers. Its onComplete lambda is how this view clears the loading
     * state and, for wagers, moves on to the result screen.
     */
    interface PollAnswerListener {
        fun showNotEnoughPoints()
        fun didSelectPollAnswer(answer: String, pollID: String, pollType: String, wager: Int?, wagerWin: Int?, onComplete: () -> Unit)
        fun didEndPoll()
        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
    }

    /**
     * When null, taps still update the UI locally, but nothing is sent, and a wager submission
     * never receives its onComplete.
     */
    internal var listener: PollAnswerListener? = null

    /**
     * True once an earlier answer was passed to configure or a plain answer is tapped; wagers set
     * it only in actionWagerAnswerComplete. It blocks further answer taps and moves initial focus
     * to the close button.
     */
    internal var didAnswer = false
    /**
     * True when the poll status was not "active" at configure time, or after didClosePoll.
     */
    internal var didEnd = false
    /**
     * Marks the slip as finished (answered, ended or errored). The countdown's onFinish reads it
     * to decide whether to close the slip automatically.
     */
    internal var completed = false

    /**
     * Set by setIsClosing; after that close() no longer notifies the listener and updateInfo
     * ignores new totals.
     */
    internal var isClosing = false
    /**
     * Seconds left on the countdown. configure replaces the default, each tick subtracts one, and
     * onFinish sets it to 0.
     */
    internal var time = 30
    /**
     * Sum of all answer totals. It only ever grows: updateInfo accepts a new sum only when it is
     * larger.
     */
    internal var totalVotes = 0

    internal var countDownTimer: CountDownTimer? = null
    internal var poll: Poll? = null
    /**
     * Chooses between scrollContainer inside the HorizontalScrollView and the plain container.
     * Every later lookup of answer views branches on it, so it has to keep the value configure
     * gave it once the views are added.
     */
    internal var needsScroll = false
    override var promotionView: PromotionView? = null
    internal var promotionFlipView: PromotionFlipView? = null
    /**
     * Stays true unless the custom=false constructor inflated the built-in layout.
     */
    internal var isCustom = true

    /**
     * The answer picked on the wager screen. updateWagerDisplay reads its reward, and
     * actionWagerAnswer submits it.
     */
    internal var selectedAnswer: PollAnswer? = null
    /**
     * Stake in steps of 10; decreaseWager never takes it below 10.
     */
    internal var wager = 10
    internal var pointsInfo: ITGPointsInfo? = null
    override var translation: Translation = Translation(context)
    /**
     * Orientation captured at construction, so isPortrait() keeps reporting the orientation the
     * layout was built for even after the device rotates.
     */
    private var loadedPortrait = false
    private var itgEnvironment: ITGEnvironment? = null
    /**
     * Holds the Picasso Target for the background image. Picasso keeps only a weak reference to a
     * Target, so this field keeps it alive until onBitmapLoaded clears it.
     */
    private var backgroundTarget: Target? = null
    /**
     * True only on non-TV devices when the design supplies both a portrait and a landscape
     * background image.
     */
    private var orientatedBackground = false
    private var designType: DesignType = DesignType.DEFAULT
    /**
     * Frames for the image timer. When the list is empty, displayTime falls back to text.
     */
    private var timerSlices: List<Bitmap> = emptyList()

    /**
     * Measured height of activityContainer, so it reads 0 until the first layout pass.
     */
    override val slipViewHeight: Int
        get() = findViewById<LinearLayout>(R.id.activityContainer).height

    /**
     * These getters run findViewById on each access. Because they are declared non-null, a layout
     * without the id fails at the point of access rather than at construction.
     */
    private val timerView: View
        get() = findViewById(R.id.timerView)

    private val wagerValueButton: TextView
        get() = findViewById(R.id.wagerValueButton)

    private val wagerSubmitButton: TextView
        get() = findViewById(R.id.wagerSubmitButton)

    private val wagerBackButton: TextView
        get() = findViewById(R.id.wagerBackButton)

    private val flArrow: View
        get() = findViewById(R.id.flArrow)

    /**
     * Inflates nothing; a subclass or caller has to load a layout before configure runs. The
     * nullable constructor parameter shadows the property, hence this.context, which is the view's
     * own context.
     */
    constructor(context: Context?) : super(context) {
        loadedPortrait = this.context.isPortrait
        designType = DesignType.DEFAULT
        timerSlices = emptyList()
    }

    /**
     * With custom=false the built-in layout for the given design type is inflated and the design
     * type is kept. With custom=true the type stays DEFAULT, and inflation is left to the
     * subclass.
     */
    constructor(context: Context?, custom: Boolean, designType: DesignType) : super(context) {
        loadedPortrait = this.context.isPortrait
        this.designType = DesignType.DEFAULT
        timerSlices = emptyList()

        if (custom.not()) {
            this.designType = designType
            loadLayout(designType)
            isCustom = false
        }
    }

    /**
     * XML inflation constructor. Like the others it records the orientation and loads no layout
     * itself.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadedPortrait = this.context.isPortrait
        designType = DesignType.DEFAULT
        timerSlices = emptyList()
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        loadedPortrait = this.context.isPortrait
        designType = DesignType.DEFAULT
        timerSlices = emptyList()
        initAttrs(attrs)
    }

    /**
     * This four-argument View constructor exists only from API 21, hence the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        loadedPortrait = this.context.isPortrait
        designType = DesignType.DEFAULT
        timerSlices = emptyList()
        initAttrs(attrs)
    }

    /**
     * Inflates with attachToRoot=true, so the layout's children become direct children of this
     * view. Every findViewById in the class depends on this having happened.
     */
    internal fun loadLayout(designType: DesignType) {
        LayoutInflater.from(context).inflate(
            if (designType == DesignType.KIDOODLE) R.layout.view_poll_kidoodle else R.layout.view_poll, this, true
        )
    }

    private fun initAttrs(attrs: AttributeSet?) {

    }

    /**
     * Main entry point; it has to run after a layout is loaded and before any other method.
     * Translations, layout direction and design are applied first, so the answer views are built
     * into an already styled slip. After that come the answer views, then either the completed
     * state or the countdown, then focus wiring, wager buttons, points and promotion. The
     * didLoadView hook runs last.
     */
    @SuppressLint("SetTextI18n")
    internal fun configure(
        poll: Poll,
        previousAnswer: String?,
        time: Int,
        pointsInfo: ITGPointsInfo,
        itgEnvironment: ITGEnvironment,
        designInfo: DesignInfo?,
        font: Font?, timerSlices: List<Bitmap>,
        imageSize: ImageSize = ImageSize.SMALL
    ) {
        // The close button reports fromButton=true only while the poll is still open and
        // unanswered.
        findViewById<TextView>(R.id.closeButton).setOnClickListener { close(!didAnswer && !didEnd) }

        this.updateTranslations()
        this.setLayoutDirection()
        applyDesign(designInfo, itgEnvironment, font, imageSize)
        
        // Stores the configuration time in milliseconds as the view tag.
        tag = System.currentTimeMillis()

        this.time = time
        this.poll = poll
        this.pointsInfo = pointsInfo
        this.itgEnvironment = itgEnvironment
        this.timerSlices = timerSlices

        Log.d(javaClass.simpleName, "configure $poll")

        // Any non-null previous answer counts as answered, even if it matches none of the answers.
        didAnswer = previousAnswer != null
        // Any status other than exactly "active" is treated as ended.
        didEnd = poll.status != "active"

        // For example, a closed poll with the question "Who wins?" shows "Who wins? [" followed by
        // the translated closed label and "]".
        val atPart = if (didEnd) " [" + translation.translate(Translation.POLL_CLOSED) + "]" else ""
        findViewById<TextView>(R.id.tvQuestion).text = "${poll.question}$atPart"

        // reduce throws on an empty list, hence the guard. Totals 3, 5 and 2 give totalVotes = 10.
        if (poll.answers.isNotEmpty()) {
            totalVotes = poll.answers.map { it.totals }.reduce { acc, i -> acc + i }
        }
        // The KIDOODLE design always scrolls; the default design scrolls only for three or more
        // answers. Two default answers therefore share the plain container with weight 1 each.
        needsScroll = designType == DesignType.KIDOODLE || poll.answers.size > 2
        if (needsScroll) {
            findViewById<LinearLayout>(R.id.container).visibility = GONE
            findViewById<HorizontalScrollView>(R.id.scroller).visibility = VISIBLE
        }
        for (answer in poll.answers) {
            val answerView = createAnswerView()
            answerView.configure(
                answer,
                totalVotes,
                didAnswer || didEnd,
                poll.viewType,
                poll.shouldShowPoints(),
                itgEnvironment.resourceBaseURL,
                designInfo,
                font,
                imageSize
            )

            // Only the answer whose text equals previousAnswer is marked as the chosen one; all
            // the others are marked as not chosen.
            if (didAnswer || didEnd) {
                answerView.markCompleted(previousAnswer == answer.answer)
            }
            answerView.setOnClickListener {
                // The checks run at tap time, so answers configured as open become inert once
                // didAnswer or didEnd turns true.
                if (didAnswer || didEnd) return@setOnClickListener

                // is_wager is nullable, and only an explicit true opens the wager screen.
                if (poll.is_wager == true) {
                    startWager(answer, answerView)
                } else {
                    // didAnswer is set before the request goes out, so a second tap is ignored
                    // even while the host has not answered yet.
                    didAnswer = true
                    actionPollAnswer(answer, answerView)
                }
            }
            // In the KIDOODLE scroller each answer sizes to its content in width and fills the
            // height.
            if (needsScroll) {
                if (designType == DesignType.KIDOODLE) {
                    answerView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                findViewById<LinearLayout>(R.id.scrollContainer).addView(answerView)

                // The points badge needs room beside each answer, so margins are added. The start
                // margin is 0 in portrait: on a landscape TV each side gets 14 dp, in portrait
                // only the end side does.
                if (poll.shouldShowPoints()) {
                    // addView into a LinearLayout gives the child LinearLayout.LayoutParams, so
                    // the cast in the default branch matches. KIDOODLE builds new params from the
                    // width set just above.
                    val answerParams = if (designType == DesignType.KIDOODLE) {
                        LinearLayout.LayoutParams(answerView.layoutParams.width, ViewGroup.LayoutParams.MATCH_PARENT)
                    } else {
                        answerView.layoutParams as LinearLayout.LayoutParams
                    }
                    val extraSpace = badgeExtraMargin()
                    answerParams.marginStart = if (context.isPortrait) 0 else extraSpace
                    answerParams.marginEnd = extraSpace
                    answerView.layoutParams = answerParams
                }
            } else {
                // Outside the scroller, default answers get weight 1f so they split the row
                // evenly; KIDOODLE answers keep their width and fill the height.
                findViewById<LinearLayout>(R.id.container).addView(answerView)
                val answerParams = answerView.layoutParams
                val linearParams: LinearLayout.LayoutParams = if (designType == DesignType.KIDOODLE) {
                    LinearLayout.LayoutParams(answerParams.width, ViewGroup.LayoutParams.MATCH_PARENT)
                } else {
                    LinearLayout.LayoutParams(answerParams.width, answerParams.height, 1f)
                }
                if (poll.shouldShowPoints()) {
                    val extraSpace = badgeExtraMargin()
                    linearParams.marginStart = if (context.isPortrait) 0 else extraSpace
                    linearParams.marginEnd = extraSpace
                }
                answerView.layoutParams = linearParams
            }
        }

        // An earlier answer or an ended poll skips the countdown. Wager polls show the stored
        // answer on the wager result screen, while plain polls only call the didAnswerPoll hook.
        if (didAnswer || didEnd) {
            completed = true
            timerView.visibility = GONE
            findViewById<LinearLayout>(R.id.user_points).visibility = View.VISIBLE
            if (poll.is_wager == true) {
                // With an ended but unanswered wager poll, previousAnswer is null and an empty
                // string goes into the submitted text.
                showPreviousWagerAnswer(previousAnswer ?: "")
            } else {
                didAnswerPoll()
            }
            updateFocusAfterAnswer()
        } else {
            startTimer()
        }

        // In RTL the scroller is moved to its right edge 50 ms later, after layout has had a
        // chance to run, and the initial focus target is then focused again.
        if (needsScroll && translation.isRTL()) {
            Handler().postDelayed({
                findViewById<HorizontalScrollView>(R.id.scroller).fullScroll(View.FOCUS_RIGHT)
                getInitialFocusView().requestFocus()
            }, 50)
        }

        // All answer buttons share the id answerButton. The first button's outer-edge focus points
        // to that id, so D-pad presses on that side stay among the answers, and from the last
        // answer the next press goes to the account button. The sides swap for RTL.
        if (translation.isRTL()) {
            getAnswerViews().firstOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusRightId = R.id.answerButton
            getAnswerViews().lastOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusLeftId = R.id.userAreaButton
        } else {
            getAnswerViews().firstOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusLeftId = R.id.answerButton
            getAnswerViews().lastOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusRightId = R.id.userAreaButton
        }

        // Wager buttons are wired only for wager polls. Pressing the value button moves focus to
        // submit; changing the amount happens through key events or the arrow buttons.
        if (poll.is_wager == true) {
            wagerSubmitButton.setOnClickListener { actionWagerAnswer() }
            wagerBackButton.setOnClickListener { wagerBack() }
            wagerValueButton.setOnClickListener {
                wagerSubmitButton.requestFocus()
            }
        }

        updatePoints(pointsInfo)
        preparePromotion(poll.promotion, itgEnvironment.resourceBaseURL)
        // A promotion is scheduled now if the poll wants it at the start or was already answered;
        // otherwise completedAnswer schedules it after answering.
        if (poll.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(poll)
        }

        // An already ended, unanswered poll gets its answers marked done shortly after showing
        if (didEnd && !didAnswer) {
            // A non-daemon Timer thread waits one second. markDone then runs on the UI thread, but
            // only when the context is an Activity; otherwise the step is skipped.
            Timer("didEnd", false).schedule(object : TimerTask() {
                override fun run() {
                    (context as? Activity?)?.runOnUiThread { markDone() }
                }
            }, 1000)
        }

        // These arrow buttons exist only in some layouts, hence the safe calls; they change the
        // stake just as the D-pad keys do.
        findViewById<ImageButton>(R.id.arrowUpButton)?.setOnClickListener { increaseWager() }
        findViewById<ImageButton>(R.id.arrowDownButton)?.setOnClickListener { decreaseWager() }

        // Decides whether the scroll-hint arrow shows, once the answer views are laid out.
        initArrows()

        didLoadView()
    }

    /**
     * Override point for a custom answer view. The default builds one with custom=false, so the
     * view inflates its own layout for the current design type.
     */
    open fun createAnswerView(): ITGPollAnswerView {
        return ITGPollAnswerView(context, false, designType)
    }

    /**
     * Fills the fixed labels from the translation table. Every id here except menuButton has to
     * exist in the layout.
     */
    open fun updateTranslations() {
        findViewById<TextView>(R.id.tvError).text = translation.translate(Translation.ERROR_CONTENT)
        findViewById<TextView>(R.id.tvLevelLabel).text = translation.translate(Translation.GENERAL_LEVEL)
        findViewById<TextView>(R.id.tvCreditsLabel).text = translation.translate(Translation.GENERAL_POINTS)
        (findViewById<Button>(R.id.userAreaButton) as Button).text = translation.translate(Translation.GENERAL_ACCOUNT)
        findViewById<TextView>(R.id.closeButton).text = translation.translate(Translation.GENERAL_CLOSE)
        (findViewById<Button>(R.id.menuButton) as? Button)?.text = translation.translate(Translation.GENERAL_MENU)
        wagerSubmitButton.text = translation.translate(Translation.PREDICTION_SUBMIT)
        wagerBackButton.text = translation.translate(Translation.PREDICTION_BACK)
    }

    /**
     * Applies RTL or LTR to the slip and pins the outer-edge focus of the answer row, close button
     * and wager buttons. For the DEFAULT design it also paints a stock gradient, which
     * applyDefaultDesign repaints later in configure when the design supplies a button color.
     */
    open fun setLayoutDirection() {
        if (translation.isRTL()) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_RTL
            // Only RTL swaps the container background, to the inverted drawable.
            findViewById<LinearLayout>(R.id.activityContainer).background = ContextCompat.getDrawable(context ,R.drawable.inverted_background)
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
        if (designType == DesignType.DEFAULT) {
            val buttonColor = ContextCompat.getColor(context, R.color.buttonYellow)
            wagerValueButton.setGradient(
                buttonColor, true, Translation.isRTL(), context, true
            )
            listOf<View>(wagerSubmitButton, wagerBackButton).forEach {
                it.setGradient(
                    buttonColor, true, Translation.isRTL(), context
                )
            }
            listOf<View>(
                findViewById<Button>(R.id.userAreaButton),
                findViewById<Button>(R.id.menuButton),
                findViewById<TextView>(R.id.closeButton)
            ).forEach {
                it.setGradient(
                    buttonColor, false, Translation.isRTL(), context
                )
            }
        }
    }

    /**
     * Badge spacing is 14 dp on TV and 9 dp elsewhere, converted to pixels.
     */
    private fun badgeExtraMargin() : Int {
        return (if (context.isTV()) 14 else 9).dpToPixel(context)
    }

    /**
     * Expects every child of the active container to be an ITGPollAnswerView; a child of any other
     * type would fail the cast.
     */
    internal fun markDone() {
        val container = if (needsScroll) {
            findViewById<LinearLayout>(R.id.scrollContainer).children
        } else
            findViewById<LinearLayout>(R.id.container).children
        container.forEach { (it as ITGPollAnswerView).markDone() }
    }

    /**
     * Switches from the answer list to the wager screen. It copies the tapped answer's icon to the
     * wager icons, or hides them when the answer has none, then shows the answer text and the
     * current stake and moves focus to the value button. The arrow hint is hidden first, since the
     * scroller is about to disappear.
     */
    private fun startWager(answer: PollAnswer, answerView: ITGPollAnswerView) {
        selectedAnswer = answer

        deInitArrows()

        // Despite its name this holds the answer icon's drawable, which may be null when the
        // answer has no image.
        val color = answerView.findViewById<ImageView>(R.id.ivIcon).drawable
        if (color != null) {
            findViewById<ImageView>(R.id.ivWagerIcon).setImageDrawable(color)
            findViewById<ImageView>(R.id.ivWagerVotedIcon)?.setImageDrawable(color)
            findViewById<ImageView>(R.id.ivWagerResultIcon).setImageDrawable(color)
        } else {
            findViewById<ImageView>(R.id.ivWagerIcon).visibility = GONE
            findViewById<ImageView>(R.id.ivWagerVotedIcon)?.visibility = GONE
            findViewById<ImageView>(R.id.ivWagerResultIcon).visibility = GONE
        }
        findViewById<TextView>(R.id.tvWagerAnswer).text = answer.answer
        findViewById<TextView>(R.id.tvWagerVoted)?.text = answer.answer
        updateWagerDisplay()
        findViewById<LinearLayout>(R.id.container).visibility = GONE
        findViewById<HorizontalScrollView>(R.id.scroller).visibility = GONE
        findViewById<LinearLayout>(R.id.scrollContainer).visibility = GONE
        findViewById<LinearLayout>(R.id.wagerContainer).visibility = VISIBLE

        wagerValueButton.requestFocus()
    }

    /**
     * For a plain poll, the answers are dimmed and all answer views switch to stats at once. The
     * answer goes to the host, and completedAnswer runs immediately without waiting for the reply.
     * After 1200 ms the completion step runs on the UI thread, if the context is an Activity. The
     * loading dim clears only when the host calls onComplete.
     */
    private fun actionPollAnswer(answer: PollAnswer, answerView: ITGPollAnswerView) {
        setIsLoading(true)
        val container = if (needsScroll) findViewById<LinearLayout>(R.id.scrollContainer).children else findViewById<LinearLayout>(R.id.container).children

        container.forEach { (it as ITGPollAnswerView).updateStatsAfterAnswering(answerView == it) }
        Timer("StatsDelay", false).schedule(object : TimerTask() {
            override fun run() {
                (context as? Activity)?.runOnUiThread(PollAnswerCompletion(container, answerView, this@ITGPollView))
            }
        }, 1200)
        // poll is set by configure, so the non-null assertion holds once configure has run.
        listener?.didSelectPollAnswer(answer.answer, poll?.id ?: "", poll!!.questionType, null, null) {
            setIsLoading(false)
        }

        Log.d(javaClass.simpleName, "actionPollAnswer")
        completedAnswer()
    }

    /**
     * Checks the stake against the credit balance, when one is known. With 25 credits and a stake
     * of 30 the host is asked to show the not-enough-points message and nothing is sent. Without
     * pointsInfo the check is skipped.
     */
    private fun actionWagerAnswer() {
        pointsInfo?.also { info ->
            if (info.creditPoints < wager) {
                listener?.showNotEnoughPoints()
                return
            }
        }

        setIsLoading(true)

        val answer = selectedAnswer ?: return
        // The potential win is the stake times the answer's reward, rounded with roundToInt. A
        // stake of 30 at reward 1.75 gives 52.5, sent as 53.
        val wagerWin = (wager * answer.reward).roundToInt()
        // The result screen appears only inside onComplete, so the wager counts as answered only
        // after the host confirms it.
        listener?.didSelectPollAnswer(answer.answer, poll?.id ?: "", poll!!.questionType, wager, wagerWin) {
            setIsLoading(false)
            actionWagerAnswerComplete(answer)
        }
    }

    /**
     * KIDOODLE swaps to the voted container; the default design shows the result container with
     * the translated submitted message. Both then hide every answer list and finish through
     * completedAnswer.
     */
    private fun actionWagerAnswerComplete(answer: PollAnswer) {
        if (designType == DesignType.KIDOODLE) {
            this.didAnswer = true
            findViewById<LinearLayout>(R.id.wagerContainer).isVisible = false
            findViewById<LinearLayout>(R.id.wagerVotedContainer).isVisible = true
        } else {
            findViewById<LinearLayout>(R.id.wagerContainer).visibility = GONE
            findViewById<LinearLayout>(R.id.wagerResultContainer).visibility = VISIBLE
            this.didAnswer = true

            findViewById<TextView>(R.id.tvWagerCompleted).text =
                translation.translate(Translation.PREDICTION_WAGER_SUBMITTED,
                    hashMapOf(TranslationKey.ANSWER to answer.answer))
        }
        findViewById<LinearLayout>(R.id.container).visibility = GONE
        findViewById<HorizontalScrollView>(R.id.scroller).visibility = GONE
        findViewById<LinearLayout>(R.id.scrollContainer).visibility = GONE
        Log.d(javaClass.simpleName, "actionWagerAnswer")

        completedAnswer()
    }

    /**
     * Rebuilds the finished wager state from a stored answer string. No icon is available here, so
     * the default design hides the result icon.
     */
    private fun showPreviousWagerAnswer(answer: String) {
        if (designType == DesignType.KIDOODLE) {
            findViewById<LinearLayout>(R.id.wagerContainer).isVisible = false
            findViewById<LinearLayout>(R.id.wagerVotedContainer).isVisible = true
        } else {
            findViewById<ImageView>(R.id.ivWagerResultIcon).visibility = GONE
            findViewById<TextView>(R.id.tvWagerCompleted).text =
                translation.translate(Translation.PREDICTION_WAGER_SUBMITTED,
                    hashMapOf(TranslationKey.ANSWER to answer))
            findViewById<LinearLayout>(R.id.wagerResultContainer).visibility = VISIBLE
        }

        findViewById<LinearLayout>(R.id.container).visibility = GONE
        findViewById<HorizontalScrollView>(R.id.scroller).visibility = GONE
        findViewById<LinearLayout>(R.id.scrollContainer).visibility = GONE

        completedAnswer()
    }

    /**
     * Shared finishing step for answers and stored wagers. It hides the timer, shows the points,
     * focuses close, schedules a promotion that was not shown at the start, fixes focus edges and
     * calls the didAnswerPoll hook. The countdown is not cancelled; its onFinish sees completed
     * and does not close the slip.
     */
    private fun completedAnswer() {
        this.completed = true
        this.timerView.visibility = GONE

        findViewById<LinearLayout>(R.id.user_points).visibility = View.VISIBLE
        findViewById<TextView>(R.id.closeButton).requestFocus()

        poll?.also { if (!it.showPromotionAtStart()) showPromotionIfNeeded(it) }

        updateFocusAfterAnswer()

        didAnswerPoll()
    }

    /**
     * Returns from the wager screen to whichever answer list needsScroll selects. It recomputes
     * the arrow hint and refocuses the first answer. selectedAnswer and the stake keep their
     * values for the next attempt.
     */
    private fun wagerBack() {
        if (needsScroll) {
            findViewById<HorizontalScrollView>(R.id.scroller).visibility = VISIBLE
            findViewById<LinearLayout>(R.id.scrollContainer).visibility = VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.container).visibility = VISIBLE
        }
        initArrows()
        findViewById<LinearLayout>(R.id.wagerContainer).visibility = GONE

        startFocus()
    }

    /**
     * The host forwards key presses here. Only while the stake button has focus do D-pad up and
     * down change the stake, by 10 each time.
     */
    fun receivedKeyEvent(event: KeyEvent) {
        if (wagerValueButton.isFocused.not()) return

        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> increaseWager()
            KeyEvent.KEYCODE_DPAD_DOWN -> decreaseWager()
        }
    }

    /**
     * The ceiling is the credit balance truncated to Int, or 100 without pointsInfo. With 45
     * credits a stake of 30 rises to 40, and at 40 the check 40 > 35 stops it and reports not
     * enough points.
     */
    private fun increaseWager() {
        val pointsEnough = if (pointsInfo == null) 100 else pointsInfo?.creditPoints!!.toInt()
        if (wager > pointsEnough - 10) {
            listener?.showNotEnoughPoints()
            return
        }
        wager += 10

        updateWagerDisplay()
    }

    /**
     * The floor is 10: at 10 the check 10 < 20 returns without a change.
     */
    private fun decreaseWager() {
        if (wager < 20) return
        wager -= 10

        updateWagerDisplay()
    }

    /**
     * The default design shows stake and win together, for example "20/50" for a stake of 20 at
     * reward 2.5. The other design puts the two values on separate buttons. Without a selected
     * answer the reward counts as 1.0.
     */
    @SuppressLint("SetTextI18n")
    private fun updateWagerDisplay() {
        val wagerWin = (wager * (selectedAnswer?.reward ?: 1.0)).roundToInt()
        if (designType == DesignType.DEFAULT) {
            wagerValueButton.text = "$wager/$wagerWin"
        } else {
            wagerValueButton.text = "$wager"
            findViewById<TextView>(R.id.wagerWinButton).text = "$wagerWin"
        }
    }

    /**
     * The countdown is cancelled even when a close is already under way; only the listener notice
     * is skipped while isClosing is set.
     */
    fun close(fromButton: Boolean) {
        Log.d(javaClass.simpleName, "close from btn $fromButton")

        this.countDownTimer?.cancel()
        this.countDownTimer = null

        if (isClosing) return

        listener?.closeInteractionPrepare(this, fromButton)
    }

    override fun startFocus() {
        getInitialFocusView().requestFocus()
    }

    /**
     * Focus goes to close after answering. Otherwise it goes to the first answer view, or to close
     * when there are no answers.
     */
    override fun getInitialFocusView(): View {
        return initialFocusView(didAnswer)
    }

    open fun initialFocusView(didAnswer: Boolean): View {
        return if (didAnswer) findViewById(R.id.closeButton)
        else getAnswerViews().firstOrNull() ?: findViewById(R.id.closeButton)
    }

    /**
     * Unlike markDone, this skips children that are not answer views instead of casting them.
     */
    private fun getAnswerViews(): List<ITGPollAnswerView> {
        return if (needsScroll) {
            findViewById<LinearLayout>(R.id.scrollContainer)
        } else {
            findViewById<LinearLayout>(R.id.container)
        }.children.filter { it is ITGPollAnswerView }.map { it as ITGPollAnswerView }.toList()
    }

    /**
     * max keeps the starting seconds for displayTime's progress math while time counts down. The
     * timer runs for time seconds with one-second ticks, and each tick takes one off time.
     * onFinish forces time to 0, so the last frame shows the end state however many ticks fired.
     * It closes the slip only when nothing completed it first.
     */
    private fun startTimer() {
        val max = time

        displayTime(max)

        countDownTimer = object : CountDownTimer(this.time.toLong() * 1000, 1000L) {
            override fun onFinish() {
                this@ITGPollView.time = 0
                displayTime(max)
                if (!completed) close(false)
            }

            override fun onTick(millisUntilFinished: Long) {
                this@ITGPollView.time--
                displayTime(max)
            }
        }
        countDownTimer?.start()
    }

    /**
     * With bitmap slices the frame index is size × elapsed / max in integer math; max must be
     * positive because it is the divisor. With 10 slices, max 30 and time 12 the index is 10 × 18
     * / 30 = 6. At time 0 the index is 10, which is clamped to 9. Without slices, text is shown.
     */
    internal fun displayTime(max: Int) {
        if (timerSlices.isNotEmpty()) {
            findViewById<TextView>(R.id.timerText)?.isVisible = false
            findViewById<TextView>(R.id.timerText2)?.isVisible = false
            val index = timerSlices.size * (max - time) / max
            findViewById<ImageView>(R.id.ivTimer)
                ?.setImageBitmap(
                    timerSlices.getOrNull(index.coerceAtMost(timerSlices.size - 1))
                )
        } else {
            // With 45 seconds left the timer shows "45" and the seconds label. With 125 it shows
            // the minutes template filled with 2 and the seconds template filled with 5.
            val minutes = time / 60
            val seconds = time % 60
            if (minutes == 0) {
                findViewById<TextView>(R.id.timerText).text = "$seconds"
                findViewById<TextView>(R.id.timerText2).text =
                    translation.translate(Translation.GENERAL_SECONDS)
            } else {
                findViewById<TextView>(R.id.timerText).text =
                    translation.translate(Translation.GENERAL_MINUTES_COMP,
                        HashMap<String, String>().apply { put(TranslationKey.NUMBER, "$minutes") })
                findViewById<TextView>(R.id.timerText2).text =
                    translation.translate(Translation.GENERAL_SECONDS_COMP,
                        HashMap<String, String>().apply { put(TranslationKey.NUMBER, "$seconds") })
            }
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    /**
     * Only questionType "prediction" is reported as Predictions; every other type, and a missing
     * poll, reports Polls.
     */
    override fun getAnalyticsInfo(): AnalyticsInfo? {
        val module = if (poll?.questionType == "prediction") "Predictions" else "Polls"
        return AnalyticsInfo(module, poll?.question, poll?.promotion?.sponsor?.name)
    }

    /**
     * The pattern groups thousands and keeps at most one decimal, using the default locale's
     * symbols. 1234.56 becomes "1,234.6" and 1000 becomes "1,000" in an English locale.
     */
    override fun updatePoints(pointsInfo: ITGPointsInfo) {
        val df = DecimalFormat("#,##0.#")
        val credits = df.format(pointsInfo.creditPoints)
        val points = df.format(pointsInfo.exPoints)

        findViewById<TextView>(R.id.tvCredits)?.text = credits
        findViewById<TextView>(R.id.tvExPoints)?.text = points
        findViewById<TextView>(R.id.tvLevel)?.text = pointsInfo.level.toString()
    }

    /**
     * Live vote update from the host. The stats are redrawn only when the new sum is larger than
     * the last one: a rise from 10 to 12 updates every view, while an equal or smaller sum is
     * ignored. Answers are matched by text, and views whose text is missing from the update keep
     * their old stats.
     */
    internal fun updateInfo(poll: Poll) {
        if (isClosing) {
            return
        }
        var tempCount = 0
        if (poll.answers.isNotEmpty()) {
            tempCount = poll.answers.map { it.totals }.reduce { acc, i -> acc + i }
        }
        if (tempCount > totalVotes) {
            totalVotes = tempCount
            val container = if (needsScroll) findViewById<LinearLayout>(R.id.scrollContainer).children else findViewById<LinearLayout>(R.id.container).children
            container.forEach {
                val view = it as ITGPollAnswerView
                val answer = poll.answers.find { item -> item.answer == view.answer }
                if (answer != null) {
                    view.setStats(answer.totals, totalVotes)
                }
            }
        }
    }

    override fun getID(): String {
        return this.poll?.id ?: ""
    }

    /**
     * Called when the poll ends live. didEnd is set in every case, but an answered slip keeps its
     * current screen. An open one gets the closed label (prediction or poll wording), loses its
     * timer, marks its answers done and reports the end to the host.
     */
    @SuppressLint("SetTextI18n")
    internal fun didClosePoll() {
        didEnd = true

        if (didAnswer) return

        val isPrediction = poll?.questionType == "prediction"
        val closed = translation.translate(if (isPrediction) Translation.PREDICTION_CLOSED else Translation.POLL_CLOSED)

        findViewById<TextView>(R.id.tvQuestion).text = "${poll?.question ?: ""} [$closed]"

        completed = true
        timerView.visibility = GONE

        markDone()

        listener?.didEndPoll()
    }

    /**
     * Empty hook for subclasses, run when an answer completes or an answered or ended poll is
     * configured.
     */
    open fun didAnswerPoll() {

    }

    open fun didShowError(repeatedAnswer: Boolean) {

    }

    /**
     * Replaces the question area with the error container. It shows the already-answered text when
     * repeatedAnswer is true and the generic error text otherwise. completed is set so the
     * countdown will not close the slip. The flip promotion and the logo are hidden, and focus
     * goes to close.
     */
    internal fun showError(repeatedAnswer: Boolean) {
        this.completed = true
        val alreadyAnswered = if (repeatedAnswer) Translation.ERROR_ALREADY_ANSWERED else Translation.ERROR_CONTENT
        findViewById<TextView>(R.id.tvError).text = translation.translate(alreadyAnswered)
        findViewById<ImageView>(R.id.logo_itg)?.visibility = View.GONE
        findViewById<FrameLayout>(R.id.flErrorSection)?.isVisible = true
        findViewById<ImageView>(R.id.errorIcon)?.visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.closeButton).requestFocus()

        findViewById<LinearLayout>(R.id.flipContainer)?.visibility = GONE
        findViewById<LinearLayout>(R.id.questionContainer).visibility = GONE
        findViewById<LinearLayout>(R.id.errorContainer).visibility = VISIBLE
        didShowError(repeatedAnswer)
    }

    open fun didLoadView() { }

    /**
     * Runs after the promotion's own delay in milliseconds on a Timer thread, then hands off to
     * PromotionDisplay on the UI thread. Without a promotion, or outside an Activity, nothing is
     * shown.
     */
    private fun showPromotionIfNeeded(poll: Poll) {
        val promotion = poll.promotion ?: return
        Timer("delay", false).schedule(object : TimerTask() {
            override fun run() {
                (context as? Activity?)?.runOnUiThread(PromotionDisplay(this@ITGPollView, promotion))
            }
        }, promotion.delay.toLong())
    }

    /**
     * Builds the promotion view ahead of time so showPromotion only has to reveal it. A promotion
     * without smart_tv_img is ignored. DISPLAY is inserted hidden at the top of mainContainer;
     * FLIP goes into flipContainer when the layout has one. Any other type adds nothing.
     */
    private fun preparePromotion(promotion: Promotion?, baseUrl: String) {
        if (promotion == null) return
        if (promotion.smart_tv_img.isNullOrEmpty()) return

        if (promotion.promotionType == PromotionType.DISPLAY) {
            val promotionView = PromotionView(context)
            promotionView.configure(promotion, baseUrl)
            promotionView.visibility = View.GONE
            findViewById<LinearLayout>(R.id.mainContainer).addView(promotionView, 0)
            this.promotionView = promotionView
        } else if (promotion.promotionType == PromotionType.FLIP) {
            val promotionFlipView = PromotionFlipView(context)
            promotionFlipView.configure(promotion, baseUrl)
            findViewById<LinearLayout>(R.id.flipContainer)?.addView(promotionFlipView, 0)
            this.promotionFlipView = promotionFlipView
        }
    }

    /**
     * Uses the same guards as preparePromotion. DISPLAY animates in. FLIP fades in its container,
     * and on API 26+, where the int focusable setter exists, removes focus from every answer
     * button and the scroller so the D-pad cannot reach them.
     */
    internal fun showPromotion(promotion: Promotion?) {
        if (promotion == null) return
        if (promotion.smart_tv_img.isNullOrEmpty()) return

        if (promotion.promotionType == PromotionType.DISPLAY) {
            promotionView?.adjustAndAnimateIn()
        } else if (promotion.promotionType == PromotionType.FLIP) {
            promotionFlipView ?: return
            findViewById<LinearLayout>(R.id.flipContainer)?.visibility = View.VISIBLE
            val myAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            findViewById<LinearLayout>(R.id.flipContainer)?.animation = myAnim
            findViewById<LinearLayout>(R.id.flipContainer)?.startAnimation(myAnim)
            promotionFlipView?.adjustAndAnimateIn()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val container = if (needsScroll) findViewById<LinearLayout>(R.id.scrollContainer).children else findViewById<LinearLayout>(R.id.container).children
                container.forEach { v ->
                    (v as ITGPollAnswerView).findViewById<Button>(R.id.answerButton).focusable = View.NOT_FOCUSABLE
                }
                findViewById<HorizontalScrollView>(R.id.scroller).focusable = View.NOT_FOCUSABLE
            }
        }
    }
    /**
     * Without designInfo the layout's own styling stays. The text view list drops ids this layout
     * lacks through listOfNotNull, and the as? casts also drop views of another type. The design
     * type then picks which styling path runs.
     */
    private fun applyDesign(
        designInfo: DesignInfo?,
        itgEnvironment: ITGEnvironment,
        font: Font?,
        imageSize: ImageSize
    ) {
        if (designInfo == null) return

        val textViews = listOfNotNull(
            findViewById<TextView>(R.id.tvQuestion),
            findViewById<TextView>(R.id.closeButton),
            findViewById<TextView>(R.id.menuButton),
            findViewById<TextView>(R.id.userAreaButton),
            findViewById<TextView>(R.id.menuButton) as? TextView,
            findViewById<TextView>(R.id.timerText),
            findViewById<TextView>(R.id.timerText2),
            findViewById<TextView>(R.id.tvLevelLabel),
            findViewById<TextView>(R.id.tvCreditsLabel),
            findViewById<TextView>(R.id.tvLevel),
            findViewById<TextView>(R.id.tvCredits),
            findViewById<TextView>(R.id.itg_bottom_btn_center) as? TextView,
            wagerSubmitButton,
            wagerBackButton,
            wagerValueButton,
            findViewById<TextView>(R.id.tvWagerAnswer),
            findViewById<TextView>(R.id.tvWagerCompleted),
            findViewById<TextView>(R.id.tvExPoints),
            findViewById<TextView>(R.id.tvWagerVoted) as? TextView,
            findViewById<TextView>(R.id.tvWagerWinLabel),
            findViewById<TextView>(R.id.tvWagerWinLabelCompleted),
            findViewById<TextView>(R.id.tvWagerValueLabel),
            findViewById<TextView>(R.id.wagerWinButton),
            findViewById<TextView>(R.id.tvWagerOdds),
            findViewById<TextView>(R.id.tvWagerOddsCompleted),
            findViewById<TextView>(R.id.tvWagerOddsVoted) as? TextView,
            findViewById<TextView>(R.id.tvWagerVotedMsg1) as? TextView,
            findViewById<TextView>(R.id.tvWagerVotedMsg2) as? TextView,
            findViewById<TextView>(R.id.tvWagerValueLabelCompleted),
            findViewById<TextView>(R.id.wagerValueButtonCompleted),
            findViewById<TextView>(R.id.wagerWinButtonCompleted)
        )
        if (designType == DesignType.DEFAULT) {
            applyDefaultDesign(designInfo, font, itgEnvironment, textViews)
        } else {
            applyKidoodleDesign(designInfo, font, itgEnvironment, textViews, imageSize)
        }
    }

    /**
     * Order matters: borders set margins that later section setup builds on. Weights come next,
     * then section visibility and content, the timer, the image-size lift, and finally the arrow
     * tint from the answer button color.
     */
    private fun applyKidoodleDesign(
        designInfo: DesignInfo,
        font: Font?,
        itgEnvironment: ITGEnvironment,
        textViews: List<TextView>,
        imageSize: ImageSize
    ) {
        val showBorders = designInfo.mainSlip?.generalSettings?.showBorder == true
        setupBorders(showBorders, designInfo.mainSlip?.generalSettings)
        updateViewWeights(designInfo)
        designInfo.mainSlip?.also { setupSections(it, itgEnvironment) }
        designInfo.mainSlip?.timerSettings?.also {
            val showBorder = designInfo.mainSlip.generalSettings?.showBorder == true
            setupTimer(it, showBorder, itgEnvironment)
        }
        setupImageSizeMode(imageSize)
        findViewById<FrameLayout>(R.id.flArrowContainer)?.setBackgroundTintHexColor(
            designInfo.mainSlip?.answerSettings?.buttonColor
        )
    }

    /**
     * A section flag missing from the settings counts as shown. Hidden sections skip their content
     * setup, so their images are never loaded.
     */
    private fun setupSections(mainSlip: MainSlip, itgEnvironment: ITGEnvironment) {
        val enabledLogoSection = mainSlip.generalSettings?.logoSettingsShow ?: true
        val enabledQuestionSection = mainSlip.generalSettings?.questionSettingsShow ?: true
        val enabledAnswerSection = mainSlip.generalSettings?.answerSettingsShow ?: true
        val enabledTimerSection = mainSlip.generalSettings?.timerSettingsShow ?: true

        findViewById<FrameLayout>(R.id.flLogoSection).isVisible = enabledLogoSection
        findViewById<FrameLayout>(R.id.flQuestionSection).isVisible = enabledQuestionSection
        findViewById<FrameLayout>(R.id.flAnswerSection).isVisible = enabledAnswerSection
        findViewById<FrameLayout>(R.id.flTimerSection).isVisible = enabledTimerSection
        mainSlip.logoSettings?.also { logoSettings ->
            if (enabledLogoSection) {
                setupLogoSection(logoSettings, itgEnvironment)
            }
        }
        mainSlip.questionSetings?.also { questionSettings ->
            if (enabledQuestionSection) {
                setupQuestionSection(questionSettings, itgEnvironment)
            }
        }
        mainSlip.answerSettings?.also { answerSettings ->
            if (enabledAnswerSection) {
                setupAnswerSection(answerSettings, itgEnvironment)
            }
        }
    }

    /**
     * Only an explicit showBackgroundImage=false selects the plain color. Null or true selects the
     * image, applied only when a path is given. The logo is cleared before Picasso loads the new
     * one.
     */
    private fun setupLogoSection(logoSettings: LogoSettings, itgEnvironment: ITGEnvironment) {
        if (logoSettings.showBackgroundImage == false) {
            findViewById<LinearLayout>(R.id.ll_logo_container).setBackgroundHexColor(logoSettings.backgroundColor)
        } else {
            if (logoSettings.backgroundImage.isNullOrEmpty().not()) {
                findViewById<LinearLayout>(R.id.ll_logo_container).setBackgroundImage(
                    logoSettings.backgroundImage, itgEnvironment)
            }
        }
        if (logoSettings.logoImage.isNullOrBlank().not() && findViewById<ImageView>(R.id.logo_itg) != null) {
            val imageUrl = itgEnvironment.prepareImageUrl(logoSettings.logoImage)
            findViewById<ImageView>(R.id.logo_itg)?.setImageDrawable(null)
            Picasso.get().load(imageUrl).into(findViewById<ImageView>(R.id.logo_itg))
        }
    }

    /**
     * Same rule as the logo section: only false selects the color, otherwise a non-empty image
     * path is loaded. The text color is applied in every case.
     */
    private fun setupQuestionSection(questionSetings: QuestionSettings, itgEnvironment: ITGEnvironment) {
        if (questionSetings.showBackgroundImage == false) {
            findViewById<TextView>(R.id.tvQuestion).setBackgroundHexColor(questionSetings.backgroundColor)
        } else {
            if (questionSetings.backgroundImage.isNullOrEmpty().not()) {
                findViewById<TextView>(R.id.tvQuestion).setBackgroundImage(
                    questionSetings.backgroundImage, itgEnvironment
                )
            }
        }
        findViewById<TextView>(R.id.tvQuestion).setTextHexColor(questionSetings.textColor)
    }

    /**
     * Same color-or-image rule, applied to the answer background frame.
     */
    private fun setupAnswerSection(answerSettings: AnswerSettings, itgEnvironment: ITGEnvironment) {
        if (answerSettings.showBackgroundImage == false) {
            findViewById<FrameLayout>(R.id.flAnswerBackground).setBackgroundHexColor(answerSettings.backgroundColor)
        } else {
            if (answerSettings.backgroundImage.isNullOrEmpty().not()) {
                findViewById<FrameLayout>(R.id.flAnswerBackground).setBackgroundImage(
                    answerSettings.backgroundImage, itgEnvironment
                )
            }
        }
    }

    /**
     * Section frames get the border color when borders are on and stay transparent when off. The
     * fallback color string is used when no border color is given. Borders also set 4 dp margins
     * and paddings, or 0 when off, so the frame color shows as a border around the content.
     */
    private fun setupBorders(showBorders: Boolean, generalSettings: GeneralSettings?) {
        val borderColor = generalSettings?.borderColor ?: "#262626"
        // toColorInt goes through Color.parseColor, which throws IllegalArgumentException on a
        // malformed color string.
        val color = if (showBorders) borderColor.toColorInt() else Color.TRANSPARENT
        findViewById<FrameLayout>(R.id.flLogoSection)?.setBackgroundColor(color)
        findViewById<FrameLayout>(R.id.flQuestionSection)?.setBackgroundColor(color)
        findViewById<FrameLayout>(R.id.flAnswerSectionBackground)?.setBackgroundColor(color)
        findViewById<FrameLayout>(R.id.flTimerSection)?.setBackgroundColor(color)

        val borderSize = if (showBorders) 4.dpToPixel(context) else 0
        // Logo image
        findViewById<LinearLayout>(R.id.ll_logo_container).updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = borderSize
            bottomMargin = borderSize
        }
        // Question
        findViewById<TextView>(R.id.tvQuestion).updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = borderSize
            bottomMargin = borderSize
        }
        // Question
        findViewById<TextView>(R.id.tvQuestion).updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = borderSize
            bottomMargin = borderSize
        }
        // Answer
        findViewById<FrameLayout>(R.id.flAnswerLayout)?.updatePadding(top = borderSize, bottom = borderSize)
        // Timer
        findViewById<FrameLayout>(R.id.flTimerSection)?.updatePadding(top = borderSize, bottom = borderSize)

        // The extra answer-layout padding goes on the right in RTL and on the left otherwise.
        if (Translation.isRTL()) {
            findViewById<FrameLayout>(R.id.flAnswerLayout)?.updatePadding(right = borderSize)
        } else {
            findViewById<FrameLayout>(R.id.flAnswerLayout)?.updatePadding(left = borderSize)
        }
        listOfNotNull(
            findViewById<TextView>(R.id.tvQuestion),
            findViewById<View>(R.id.llExtraContainer),
            findViewById<LinearLayout>(R.id.ll_logo_container)
        ).forEach {
            it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginStart = borderSize
            }
        }
    }

    /**
     * Width percentages are used directly as LinearLayout weights, so settings of 20, 40, 30 and
     * 10 split the row in that ratio. A missing value keeps the layout's weight. requestLayout
     * then applies the changes.
     */
    private fun updateViewWeights(designInfo: DesignInfo) {
        designInfo.mainSlip?.generalSettings?.logoSettingsWidthPercent?.also { size ->
            findViewById<FrameLayout>(R.id.flLogoSection)?.updateLayoutParams<LinearLayout.LayoutParams> {
                weight = size.toFloat()
            }
        }
        designInfo.mainSlip?.generalSettings?.questionSettingsWidthPercent?.also { size ->
            findViewById<FrameLayout>(R.id.flQuestionSection)?.updateLayoutParams<LinearLayout.LayoutParams> {
                weight = size.toFloat()
            }
        }
        designInfo.mainSlip?.generalSettings?.answerSettingsWidthPercent?.also { size ->
            findViewById<FrameLayout>(R.id.flAnswerSection)?.updateLayoutParams<LinearLayout.LayoutParams> {
                weight = size.toFloat()
            }
        }
        designInfo.mainSlip?.generalSettings?.timerSettingsWidthPercent?.also { size ->
            findViewById<FrameLayout>(R.id.flTimerSection)?.updateLayoutParams<LinearLayout.LayoutParams> {
                weight = size.toFloat()
            }
        }

        findViewById<FrameLayout>(R.id.flLogoSection)?.requestLayout()
        findViewById<FrameLayout>(R.id.flTimerSection)?.requestLayout()
        findViewById<FrameLayout>(R.id.flAnswerSection)?.requestLayout()
        findViewById<FrameLayout>(R.id.flQuestionSection)?.requestLayout()
    }

    /**
     * Tints the separators, then picks and loads the background, then applies text color, font and
     * the button color. The logo is loaded last.
     */
    private fun applyDefaultDesign(
        designInfo: DesignInfo,
        font: Font?,
        itgEnvironment: ITGEnvironment,
        textViews: List<TextView>
    ) {
        findViewById<FrameLayout>(R.id.flDeliminator)?.setBackgroundTintHexColor(
            designInfo.defaultButton?.backgroundColor
        )
        findViewById<FrameLayout>(R.id.flDeliminatorEnd).setBackgroundTintHexColor(
            designInfo.defaultButton?.backgroundColor
        )
        findViewById<LinearLayout>(R.id.separator).setBackgroundTintHexColor(
            designInfo.defaultButton?.backgroundColor
        )
        val isTV = context.isTV()
        this.orientatedBackground = !isTV && !designInfo.backgroundImageMobilePortrait.isNullOrBlank()
                && !designInfo.backgroundImageMobileLandscape.isNullOrBlank()
        val portrait = context.isPortrait
        // A phone in portrait uses the portrait image when it has one. Otherwise a phone uses the
        // landscape image when present. TVs, and phones with neither image, use the general
        // backgroundImage.
        val backgroundPath = if (!isTV && portrait && !designInfo.backgroundImageMobilePortrait.isNullOrBlank()) {
            designInfo.backgroundImageMobilePortrait
        } else if (!isTV && !designInfo.backgroundImageMobileLandscape.isNullOrBlank()) {
            designInfo.backgroundImageMobileLandscape
        } else {
            designInfo.backgroundImage
        }
        if (backgroundPath.isNullOrBlank().not()) {
            // The old drawable is replaced by a solid color while the image downloads.
            findViewById<LinearLayout>(R.id.activityContainer).background = null
            findViewById<LinearLayout>(R.id.activityContainer).setBackgroundColor(
                Color.parseColor("#000000")
            )
            val imageUrl = itgEnvironment.prepareImageUrl(backgroundPath)
            backgroundTarget = object : Target {
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) { }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) { }

                // The bitmap passes through flipIfNeeded before it becomes the background. The
                // target reference is then dropped, and only when the context is an Activity.
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    val activity = context as? Activity
                    activity?.runOnUiThread {
                        bitmap?.also {
                            findViewById<LinearLayout>(R.id.activityContainer).background =
                                it.flipIfNeeded().toDrawable(resources)
                        }
                        backgroundTarget = null
                    }
                }
            }
            val request = Picasso.get().load(imageUrl)
            // The non-null assertion holds because backgroundTarget was assigned just above.
            request.into(backgroundTarget!!)
        }

        val textColor = designInfo.character?.textColor
        if (textColor.isNullOrBlank().not()) {
            // Color.parseColor throws on a malformed string, so the blank check only guards
            // against absent or empty values.
            val color = Color.parseColor(textColor)
            textViews.forEach { it.setTextColor(color) }
        }

        textViews.applyFont(
            this, designInfo.character?.fontFamily, font, itgEnvironment.resourceBaseURL
        )

        val buttonColor = designInfo.defaultButton?.backgroundColor

        // A design button color overrides the stock gradients from setLayoutDirection. It also
        // tints the loading spinner, the stake arrows and the separator.
        if (buttonColor.isNullOrBlank().not()) {
            val color = Color.parseColor(buttonColor)

            findViewById<ProgressBar>(R.id.loadingIndicator)?.indeterminateTintList =
                ColorStateList.valueOf(color)

            wagerValueButton.setGradient(
                color, true, Translation.isRTL(), context, true
            )
            listOf(wagerSubmitButton, wagerBackButton).forEach {
                it.setGradient(
                    color, true, Translation.isRTL(), context
                )
            }

            listOf(
                findViewById<Button>(R.id.userAreaButton),
                findViewById<Button>(R.id.menuButton),
                findViewById<TextView>(R.id.closeButton),
            ).forEach {
                it.setGradient(
                    color, false, Translation.isRTL(), context
                )
            }

            findViewById<ImageView>(R.id.arrowDown)?.imageTintList = ColorStateList.valueOf(color)
            findViewById<ImageView>(R.id.arrowUp)?.imageTintList = ColorStateList.valueOf(color)
            findViewById<ImageButton>(R.id.arrowDownButton)?.imageTintList =
                ColorStateList.valueOf(color)
            findViewById<ImageButton>(R.id.arrowUpButton)?.imageTintList =
                ColorStateList.valueOf(color)

            findViewById<LinearLayout>(R.id.separator)?.backgroundTintList =
                ColorStateList.valueOf(color)
        }

        if (designInfo.logoImage.isNullOrBlank().not() && findViewById<ImageView>(R.id.logo_itg) != null) {
            val imageUrl = itgEnvironment.prepareImageUrl(designInfo.logoImage)
            findViewById<ImageView>(R.id.logo_itg)?.setImageDrawable(null)
            Picasso.get().load(imageUrl).into(findViewById<ImageView>(R.id.logo_itg))
        }
    }

    /**
     * Only the non-scrolling layout pins the account button's outer-edge focus to itself.
     */
    private fun updateFocusAfterAnswer() {
        if (needsScroll) return
        if (translation.isRTL()) {
            findViewById<Button>(R.id.userAreaButton).nextFocusRightId = R.id.userAreaButton
        } else {
            findViewById<Button>(R.id.userAreaButton).nextFocusLeftId = R.id.userAreaButton
        }
    }

    /**
     * The arrow is hidden at once. After 100 ms, once the views are laid out, it shows only if the
     * scroller is visible and can still scroll toward the end, which is direction −1 in RTL and 1
     * otherwise. The arrow icon is rotated −90° in RTL and 90° otherwise.
     */
    private fun initArrows() {
        deInitArrows()
        postDelayed({
            val arrowEnabled = findViewById<HorizontalScrollView>(R.id.scroller).isVisible &&
                    findViewById<HorizontalScrollView>(R.id.scroller)
                        .canScrollHorizontally(if (Translation.isRTL()) -1 else 1)
            flArrow.isVisible = arrowEnabled
            setupLastItemMargin(arrowEnabled)
            findViewById<ImageView>(R.id.ivArrow)
                ?.rotation = if (translation.isRTL()) -90f else 90f
        }, 100)
    }

    private fun deInitArrows() {
        flArrow.isVisible = false
        setupLastItemMargin(false)
    }

    /**
     * The last child of the scroll row takes one of two end-margin dimensions, depending on
     * whether the arrow is shown. An empty row is left alone.
     */
    private fun setupLastItemMargin(arrowEnabled: Boolean) {
        val items = findViewById<LinearLayout>(R.id.scrollContainer).children.lastOrNull()
        if (items != null) {
            val endMargin = resources.getDimensionPixelSize(
                if (arrowEnabled) R.dimen.slip_content_margin_end_arrow_enabled else R.dimen.slip_content_margin_end_arrow_disabled
            )
            items.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginEnd = endMargin
            }
        }
    }

    /**
     * scrollContainer is not listed because it lives inside the scroller, whose alpha also dims
     * it.
     */
    private fun setIsLoading(isLoading: Boolean) {
        findViewById<ProgressBar>(R.id.loadingIndicator)?.isVisible = isLoading
        listOfNotNull(
            findViewById<LinearLayout>(R.id.container),
            findViewById<HorizontalScrollView>(R.id.scroller),
            findViewById<LinearLayout>(R.id.wagerContainer),
            findViewById<LinearLayout>(R.id.wagerResultContainer)
        ).forEach {
            it.alpha = if (isLoading) LOADING_ALPHA else NORMAL_ALPHA
        }
    }

    /**
     * KIDOODLE only: the slip grows to the lifted height and the content areas move down by the
     * lift offset. The arrow gets its own offset, while the answer layout's margin is reset to 0.
     */
    private fun enableTopLift() {
        if (designType == DesignType.KIDOODLE) {
            findViewById<LinearLayout>(R.id.activityContainer).updateLayoutParams<ViewGroup.LayoutParams> {
                height = resources.getDimensionPixelSize(R.dimen.slip_tv_lifted_height)
            }
            val lift = resources.getDimensionPixelOffset(R.dimen.slip_tv_lift_top)
            listOfNotNull(
                findViewById<FrameLayout>(R.id.flAnswerBackground),
                findViewById<FrameLayout>(R.id.flTimerSection),
                findViewById<LinearLayout>(R.id.llWagerContent),
                findViewById<LinearLayout>(R.id.llWagerResultContent),
                findViewById<LinearLayout>(R.id.llWagerVotedContent)
            ).forEach {
                it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    topMargin = lift
                }
            }
            flArrow.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = resources.getDimensionPixelSize(R.dimen.slip_tv_content_lift_top)
            }
            findViewById<ConstraintLayout>(R.id.clAnswerLayout)
                .updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    topMargin = 0
                }
        }
    }

    /**
     * KIDOODLE only: restores the base height and clears every top margin that enableTopLift sets.
     */
    private fun disableTopLift() {
        if (designType == DesignType.KIDOODLE) {
            findViewById<LinearLayout>(R.id.activityContainer).updateLayoutParams<ViewGroup.LayoutParams> {
                height = resources.getDimensionPixelSize(R.dimen.slip_tv_base_height)
            }
            listOfNotNull(
                findViewById<FrameLayout>(R.id.flAnswerBackground),
                findViewById<FrameLayout>(R.id.flTimerSection),
                findViewById<LinearLayout>(R.id.llWagerContent),
                findViewById<LinearLayout>(R.id.llWagerResultContent),
                findViewById<LinearLayout>(R.id.llWagerVotedContent)
            ).forEach {
                it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    topMargin = 0
                }
            }
            flArrow.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = 0
            }
            findViewById<ConstraintLayout>(R.id.clAnswerLayout)
                .updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    topMargin = 0
                }
        }
    }

    /**
     * LARGE turns the lift on and every other size turns it off. Each named size then picks its
     * pair of vertical and start margin dimensions; other values leave the icon margins as they
     * are.
     */
    private fun setupImageSizeMode(imageSize: ImageSize) {
        if (imageSize == ImageSize.LARGE) {
            enableTopLift()
        } else {
            disableTopLift()
        }
        when (imageSize) {
            ImageSize.SMALL -> setupImageSizeMode(
                R.dimen.slip_image_small_vertical_margin,
                R.dimen.slip_content_small_start_margin
            )
            ImageSize.MIDDLE -> setupImageSizeMode(
                R.dimen.slip_image_middle_vertical_margin,
                R.dimen.slip_content_middle_start_margin
            )
            ImageSize.LARGE -> setupImageSizeMode(
                R.dimen.slip_image_large_vertical_margin,
                R.dimen.slip_content_large_start_margin
            )
            else -> {}
        }
    }

    /**
     * Applies the same vertical and start margins to all three wager icons that the layout
     * contains.
     */
    private fun setupImageSizeMode(@DimenRes imageVerticalMargin: Int, @DimenRes imageStartMargin: Int) {
        val imageMargin = resources.getDimensionPixelSize(imageVerticalMargin)
        listOfNotNull(
            findViewById<ImageView>(R.id.ivWagerResultIcon),
            findViewById<ImageView>(R.id.ivWagerVotedIcon),
            findViewById<ImageView>(R.id.ivWagerIcon),
        ).forEach {
            it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = imageMargin
                bottomMargin = imageMargin
                marginStart = resources.getDimensionPixelSize(imageStartMargin)
            }
        }
    }

    /**
     * Reports the orientation captured at construction, not the current one.
     */
    override fun isPortrait(): Boolean {
        return loadedPortrait
    }
}
