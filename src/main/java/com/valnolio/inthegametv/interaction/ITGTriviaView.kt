/*
 * Displays one trivia question as an interactive slip and takes the viewer from choosing an answer
 * to seeing the result. A layout must be inflated first, either by the custom=false constructor or
 * by loadLayout, because every step finds its child views by id. configure then fills the answer
 * views, applies the design for the current DesignType, wires D-pad focus, and either starts a
 * countdown or shows an answer already stored on the trivia. A tap is passed to listener with a
 * completion object. The server result comes back through didGetAnswerResult, which calls
 * setAnswered and markDone to reduce the answers and show the result. The shared fields didAnswer,
 * completed, needsScroll, time and trivia decide which container holds the answers, whether the
 * countdown may close the view, and where focus starts.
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
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.DesignType
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.AnswerSettings
import com.valnolio.inthegametv.network.AnswerTriviaResponseData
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
import com.valnolio.inthegametv.network.Trivia
import com.valnolio.inthegametv.network.TriviaAnswer
import com.valnolio.inthegametv.utils.ImageUtils.setBackgroundImage
import com.valnolio.inthegametv.utils.KidoodleSlipExtensions
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.TextViewUtils.setTextHexColor
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.Translation.Companion.ERROR_CONTENT
import com.valnolio.inthegametv.utils.Translation.Companion.GENERAL_ACCOUNT
import com.valnolio.inthegametv.utils.Translation.Companion.GENERAL_CLOSE
import com.valnolio.inthegametv.utils.Translation.Companion.GENERAL_LEVEL
import com.valnolio.inthegametv.utils.Translation.Companion.GENERAL_MENU
import com.valnolio.inthegametv.utils.Translation.Companion.GENERAL_MINUTES_COMP
import com.valnolio.inthegametv.utils.Translation.Companion.GENERAL_POINTS
import com.valnolio.inthegametv.utils.Translation.Companion.GENERAL_SECONDS
import com.valnolio.inthegametv.utils.Translation.Companion.GENERAL_SECONDS_COMP
import com.valnolio.inthegametv.utils.Translation.Companion.TRIVIA_CORRECT
import com.valnolio.inthegametv.utils.Translation.Companion.TRIVIA_CORRECT1
import com.valnolio.inthegametv.utils.Translation.Companion.TRIVIA_CORRECT3
import com.valnolio.inthegametv.utils.Translation.Companion.TRIVIA_CORRECT_SIMPLE
import com.valnolio.inthegametv.utils.Translation.Companion.TRIVIA_WRONG
import com.valnolio.inthegametv.utils.Translation.Companion.TRIVIA_WRONG2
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

open class ITGTriviaView : LifecycleAwareLinearLayout, ITGInteraction {

    /**
     * Looked up by id on every access instead of being cached, so it always refers to whichever
     * layout is currently inflated into this view.
     */
    private val timerView get() = findViewById<View>(R.id.timerView)
    private val flArrow get() = findViewById<View>(R.id.flArrow)


    /**
     * Contract with the host. didSelectTriviaAnswer receives the chosen answer text, the question
     * id and a completion callback, which configure supplies as ITGTriviaViewCompletion(this).
     * closeInteractionPrepare is called by close unless the view is already marked as closing.
     */
    interface TriviaAnswerListener {
        fun didSelectTriviaAnswer(
            answer: String,
            triviaID: String,
            onCompleted: () -> kotlin.Unit
        )

        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
    }

    companion object {
        /**
         * NORMAL_ALPHA and LOADING_ALPHA are the alpha values setIsLoading gives the answer
         * containers and result text. They stay dimmed at half alpha while an answer submission is
         * pending.
         */
        private const val NORMAL_ALPHA = 1f
        private const val LOADING_ALPHA = 0.5f
        /**
         * For the KIDOODLE design, markDone first marks the answer views, then waits this many
         * milliseconds before replacing them with the result panels.
         */
        private const val MARK_DONE_DELAY = 500L
    }

    /**
     * With no listener, a tap still locks the answers and shows the loading state, but the choice
     * is never sent anywhere.
     */
    internal var listener: TriviaAnswerListener? = null
    /**
     * True once the trivia arrives with a stored answer or the viewer taps an answer. It blocks
     * further taps, chooses the container answerViews reads from, and sends initial focus to the
     * close button.
     */
    internal var didAnswer = false
    /**
     * Set by setAnswered and showError. The countdown's onFinish only closes the view while this
     * and didAnswer are both still false.
     */
    internal var completed = false
    /**
     * Set only through setIsClosing. Once it is true, close still cancels the countdown but no
     * longer notifies the listener.
     */
    internal var isClosing = false
    /**
     * Seconds left on the countdown. configure sets the starting value, each tick subtracts one,
     * and onFinish forces it to 0.
     */
    internal var time = 30
    private var countDownTimer: CountDownTimer? = null
    private var trivia: Trivia? = null
    /**
     * True for the KIDOODLE design, or when a question has more than three answers. In that case
     * the answers go into scrollContainer inside the horizontal scroller instead of the fixed
     * container.
     */
    private var needsScroll = false
    override var promotionView: PromotionView? = null
    private var promotionFlipView: PromotionFlipView? = null
    /**
     * Becomes false only through the constructor that inflates a built-in layout.
     */
    private var isCustom = true
    override var translation = Translation(context)
    /**
     * Set in applyDefaultDesign when the device is not a TV and both mobile background images
     * (portrait and landscape) are present.
     */
    private var orientatedBackground = false
    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the background target
     * strongly until onBitmapLoaded clears it.
     */
    private var backgroundTarget: Target? = null
    /**
     * Orientation captured once, when the view is constructed. isPortrait returns this stored
     * value, not the current orientation.
     */
    private var loadedPortrait = context.isPortrait()
    private var itgEnvironment: ITGEnvironment? = null
    private var designType: DesignType = DesignType.DEFAULT
    /**
     * Frames for the graphic timer. When the list is empty, displayTime shows the remaining time
     * as text instead.
     */
    private var timerSlices: List<Bitmap> = emptyList()

    /**
     * Measured height of activityContainer. It reads 0 until the view has gone through layout.
     */
    override val slipViewHeight: Int
        get() = findViewById<LinearLayout>(R.id.activityContainer).height

    constructor(context: Context?) : super(context)
    /**
     * Only when custom is false does this record the design type and inflate the matching layout.
     * With custom true, nothing is inflated and designType stays DEFAULT, so the caller must
     * provide the child views before calling configure.
     */
    constructor(context: Context?, custom: Boolean, designType: DesignType) : super(context) {
        if (!custom) {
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

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    /**
     * Attaches the layout directly to this view. KIDOODLE gets its own layout, and every other
     * design type uses view_trivia.
     */
    internal fun loadLayout(designType: DesignType) {
        LayoutInflater.from(context).inflate(
            if (designType == DesignType.KIDOODLE) R.layout.view_trivia_kidoodle else R.layout.view_trivia,
            this,
            true
        )
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    /**
     * The order of steps matters. Translations and layout direction run before applyDesign, so a
     * design button color replaces the default yellow gradient. Answer views are built before
     * focus wiring, the timer or stored answer, promotions and arrows. Answer views are appended
     * without clearing any existing ones, so a second call adds a second set.
     */
    internal fun configure(
        trivia: Trivia,
        time: Int,
        pointsInfo: ITGPointsInfo,
        itgEnvironment: ITGEnvironment,
        designInfo: DesignInfo?,
        font: Font?,
        timerSlices: List<Bitmap>,
        imageSize: ImageSize = ImageSize.SMALL
    ) {
        findViewById<TextView>(R.id.closeButton).setOnClickListener {
            // Passes fromButton=true only while the question is still unanswered. After an answer,
            // the close button reports false to the listener.
            close(!didAnswer)
        }

        updateTranslations()
        setLayoutDirection()

        applyDesign(designInfo, itgEnvironment, font, imageSize)
        this.itgEnvironment = itgEnvironment
        tag = System.currentTimeMillis()
        this.time = time
        this.trivia = trivia
        this.timerSlices = timerSlices

        // itgEnvironment is not nullable here, so this block always runs. iei supplies the
        // resource base URL for the promotion.
        itgEnvironment.let { iei ->
            designInfo?.defaultButton?.backgroundColor?.takeIf { it.isNotBlank() }?.let { color ->
                val flDeliminator = findViewById<FrameLayout>(R.id.flDeliminator)
                // Color.parseColor throws on a malformed value here too. Blank strings are
                // skipped.
                flDeliminator?.backgroundTintList = ColorStateList.valueOf(Color.parseColor(color))

                val flDeliminatorEnd = findViewById<FrameLayout>(R.id.flDeliminatorEnd)
                // Both separators are optional in the layout, so a layout without them is skipped
                // through the safe calls.
                flDeliminatorEnd?.backgroundTintList = ColorStateList.valueOf(Color.parseColor(color))
            }

            findViewById<TextView>(R.id.tvQuestion).text = trivia.question.question
            // A stored answer means the question was answered earlier. Taps are then ignored, and
            // the stored result is shown further down.
            didAnswer = trivia.answer != null
            // For example, a DEFAULT question with four answers scrolls, while one with three
            // fills the fixed container. KIDOODLE always scrolls.
            needsScroll = designType == DesignType.KIDOODLE || trivia.question.answers.size > 3
            // Shows the scroller in place of the fixed container. markDone later reverses this
            // swap for the answers that are kept.
            if (needsScroll) {
                findViewById<LinearLayout>(R.id.container).visibility = View.GONE
                findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.VISIBLE
            }
            trivia.question.answers.forEach { answer ->
                val answerView = createAnswerView()
                // trivia.answer is null while the question is unanswered. The answer view receives
                // it so it can show a stored result.
                answerView.configure(
                    answer,
                    trivia.answer,
                    itgEnvironment,
                    designInfo,
                    font,
                    imageSize
                )
                answerView.setOnClickListener {
                    // The state changes below happen before the listener call, so a second tap
                    // while the request is pending is ignored.
                    if (didAnswer) {
                        return@setOnClickListener
                    }
                    setIsLoading(true)
                    didAnswer = true
                    // Only the timer display is hidden; the countdown keeps running. When it
                    // finishes, onFinish does not close the view because didAnswer is already
                    // true.
                    timerView.visibility = View.GONE
                    findViewById<LinearLayout>(R.id.user_points).visibility = View.VISIBLE
                    listener?.didSelectTriviaAnswer(
                        answer.answer,
                        trivia.question.id,
                        ITGTriviaViewCompletion(this)
                    )
                }

                if (needsScroll) {
                    if (designType == DesignType.KIDOODLE) {
                        // override style
                        answerView.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                        )
                    }
                    findViewById<LinearLayout>(R.id.scrollContainer).addView(answerView)
                } else {
                    // Added before its params are read, because addView gives a child default
                    // layout params when it has none.
                    findViewById<LinearLayout>(R.id.container).addView(answerView)
                    // A weight of 1 makes DEFAULT answers share the row's width equally. KIDOODLE
                    // answers keep their width and fill the height without a weight.
                    answerView.layoutParams = answerView.layoutParams.let {
                        if (designType == DesignType.KIDOODLE) {
                            LinearLayout.LayoutParams(it.width, LayoutParams.MATCH_PARENT)
                        } else {
                            LinearLayout.LayoutParams(
                                it.width,
                                it.height,
                                1f
                            )
                        }
                    }
                }
            }

            // The first answer's outward focus points to itself, so the D-pad cannot leave past
            // the edge. The last answer hands focus on to userAreaButton. The sides are mirrored
            // for right-to-left text.
            if (translation.isRTL()) {
                answerViews.firstOrNull()
                    ?.findViewById<Button>(R.id.answerButton)?.nextFocusRightId =
                    R.id.answerButton
                answerViews.lastOrNull()
                    ?.findViewById<Button>(R.id.answerButton)?.nextFocusLeftId =
                    R.id.userAreaButton
            } else {
                answerViews.firstOrNull()
                    ?.findViewById<Button>(R.id.answerButton)?.nextFocusLeftId =
                    R.id.answerButton
                answerViews.lastOrNull()
                    ?.findViewById<Button>(R.id.answerButton)?.nextFocusRightId =
                    R.id.userAreaButton
            }

            // A stored answer is shown with null points, so a correct multi-answer DEFAULT
            // question shows the simple correct text rather than a points line. Without a stored
            // answer, the countdown starts.
            trivia.answer?.let {
                setAnswered(it, null)
            } ?: startTimer()

            updatePoints(pointsInfo)
            // Builds the promotion view hidden. It becomes visible only through
            // showPromotionIfNeeded.
            preparePromotion(trivia.question.promotion, iei.resourceBaseURL)

            // If the promotion should not show at start and the question is unanswered,
            // didGetAnswerResult shows it after the answer arrives.
            if (!trivia.question.showPromotionAtStart() && !didAnswer) {
                // don't show now, promotion will be shown when answer is selected
            } else {
                showPromotionIfNeeded(trivia)
            }

            // Runs after the answer views are added, so the delayed check can measure whether the
            // scroller overflows.
            initArrows()
            didLoadView()
        }
    }

    /**
     * Open so subclasses can supply their own answer view. The default builds a non-custom view in
     * the same design type.
     */
    open fun createAnswerView() = ITGTriviaAnswerView(context, false, designType)

    open fun updateTranslations() {
        findViewById<TextView>(R.id.tvError).text = translation.translate(ERROR_CONTENT)
        findViewById<TextView>(R.id.tvLevelLabel).text = translation.translate(GENERAL_LEVEL)
        findViewById<TextView>(R.id.tvCreditsLabel).text = translation.translate(GENERAL_POINTS)
        findViewById<Button>(R.id.userAreaButton).text = translation.translate(GENERAL_ACCOUNT)
        findViewById<TextView>(R.id.closeButton).text = translation.translate(GENERAL_CLOSE)
        // The menu button is optional in the layout, while the other views found here must exist.
        findViewById<Button>(R.id.menuButton)?.text = translation.translate(GENERAL_MENU)
    }

    /**
     * Builds a TriviaAnswer from the server response, with an empty first field. A missing
     * pointsGiven becomes 0.0, so a correct multi-answer DEFAULT question then reads "0" points
     * instead of the simple correct text.
     */
    internal fun didGetAnswerResult(answerResult: AnswerTriviaResponseData) {
        val answer = TriviaAnswer(
            "",
            answerResult.userId,
            answerResult.questionId,
            answerResult.answer,
            answerResult.correctAnswer,
            answerResult.isCorrect
        )
        setAnswered(answer, answerResult.pointsGiven ?: 0.0)
        // The promotion is shown here only when it was not already shown at start, so it never
        // appears twice for one answer.
        trivia?.let {
            if (!it.question.showPromotionAtStart()) {
                showPromotionIfNeeded(it)
            }
        }
    }

    open fun setLayoutDirection() {
        // Right-to-left text switches both containers to RTL and uses the inverted background. It
        // also mirrors the focus guards, so neither the answer container nor the close button
        // passes focus outward on its edge side.
        if (translation.isRTL()) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection =
                View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.activityContainer).background = ContextCompat.getDrawable(context, R.drawable.inverted_background)
            findViewById<LinearLayout>(R.id.container).nextFocusRightId =
                R.id.container
            findViewById<TextView>(R.id.closeButton).nextFocusLeftId =
                R.id.closeButton
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection =
                View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.container).nextFocusLeftId =
                R.id.container
            findViewById<TextView>(R.id.closeButton).nextFocusRightId =
                R.id.closeButton
        }

        // The DEFAULT design starts with a yellow gradient on its three buttons.
        // applyDefaultDesign runs later in configure and replaces it when the design supplies a
        // button color.
        if (designType == DesignType.DEFAULT) {
            val yellow = ContextCompat.getColor(context, R.color.buttonYellow)
            listOf(
                findViewById<Button>(R.id.userAreaButton),
                findViewById<Button>(R.id.menuButton),
                findViewById<TextView>(R.id.closeButton)
            ).forEach {
                it.setGradient(
                    yellow,
                    corners = false,
                    switchAround45Deg = Translation.isRTL(),
                    context = context
                )
            }
        }
    }

    /**
     * markDone runs first because it reads needsScroll and the answer containers before
     * rearranging them. completed is then set so the countdown cannot close the view, focus moves
     * to the close button, and the didAnswerTrivia hook runs last.
     */
    internal fun setAnswered(answer: TriviaAnswer, pointsGiven: Double?) {
        this.markDone(answer, pointsGiven)
        this.completed = true
        timerView.visibility = View.GONE
        setIsLoading(false)
        findViewById<LinearLayout>(R.id.user_points).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.logo_itg)?.visibility = View.VISIBLE
        // A vertical container stacks the kept answers and the result text, instead of placing
        // them in a row.
        findViewById<LinearLayout>(R.id.container).orientation = LinearLayout.VERTICAL
        findViewById<TextView>(R.id.closeButton).requestFocus()
        // Stops focus from leaving userAreaButton on its leading side.
        if (translation.isRTL()) {
            findViewById<Button>(R.id.userAreaButton).nextFocusRightId =
                R.id.userAreaButton
        } else {
            findViewById<Button>(R.id.userAreaButton).nextFocusLeftId =
                R.id.userAreaButton
        }

        didAnswerTrivia()
    }

    /**
     * Reads scrollContainer only while answers are scrolling and unanswered, because markDone
     * moves the kept answers into container. Each child is mapped through
     * ITGTriviaViewAnswerFilter and nulls are dropped.
     */
    val answerViews: List<ITGTriviaAnswerView>
        get() {
            val currentContainer = if (needsScroll && !didAnswer) {
                findViewById<LinearLayout>(R.id.scrollContainer)
            } else {
                findViewById<LinearLayout>(R.id.container)
            }
            return currentContainer.children.map(ITGTriviaViewAnswerFilter).filterNotNull().toList()
        }

    @SuppressLint("SetTextI18n")
    internal fun markDone(answerResult: TriviaAnswer, points: Double?) {

        // DEFAULT keeps only the views whose title text equals the chosen answer or the correct
        // answer. For example, with A, B, C and D where B was chosen and D is correct, B and D
        // stay. If the chosen answer is correct, one view remains.
        if (designType == DesignType.DEFAULT) {
            val currentContainer = if (needsScroll) {
                findViewById<LinearLayout>(R.id.scrollContainer)
            } else {
                findViewById<LinearLayout>(R.id.container)
            }
            // The loop runs over a snapshot list, so removing views from the container during
            // iteration does not disturb it.
            currentContainer.children.map(ITGTriviaViewAnswerFilter).filterNotNull().toList().forEach {
                val answer = it.findViewById<TextView>(R.id.tvTitle)?.text ?: ""
                if (answer == answerResult.answer || answer == answerResult.correctAnswer.answer) {
                    itgEnvironment?.let { ie ->
                        it.markDone(answerResult, ie)
                    }
                    it.findViewById<Button>(R.id.answerButton).nextFocusLeftId =
                        R.id.answerButton
                    // Replaces the weighted params with unweighted ones, so the kept answers no
                    // longer stretch to fill the row.
                    if (!needsScroll) {
                        val oldLayoutParams = it.layoutParams
                        it.layoutParams =
                            LinearLayout.LayoutParams(oldLayoutParams.width, oldLayoutParams.height)
                    }
                } else {
                    currentContainer.removeView(it)
                }
            }

            // Moves the kept answers out of the scroller into the fixed container, then hides the
            // scroller.
            if (needsScroll) {
                currentContainer.children.toList().forEach {
                    findViewById<LinearLayout>(R.id.scrollContainer).removeView(it)
                    findViewById<LinearLayout>(R.id.container).addView(it)
                }
                findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.GONE
                findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
            }
            val tvResult = findViewById<TextView>(R.id.tvResult)
            // Re-adding tvResult puts it after the kept answers.
            if (tvResult.parent == findViewById<LinearLayout>(R.id.container)) {
                // move result to the end of the container
                findViewById<LinearLayout>(R.id.container).removeView(tvResult)
                findViewById<LinearLayout>(R.id.container).addView(tvResult)
            }
            // A single-answer question shows only the first correct line, with no points.
            val singleAnswer = trivia?.question?.answers?.size == 1
            if (answerResult.isCorrect) {
                if (singleAnswer) {
                    tvResult.text = translation.translate(TRIVIA_CORRECT1)
                } else points?.let {
                    // Groups thousands and keeps at most one decimal. For example, 1234.56 becomes
                    // "1,234.6" and 5.0 becomes "5".
                    val format = DecimalFormat("#,##0.#")
                    val pointString = format.format(it)
                    // The full text is the first correct line, a newline, the points sentence, a
                    // space, and the closing line.
                    val pointTranslation = (translation.translate(TRIVIA_CORRECT1) + "\n" + translation.translate(
                        TRIVIA_CORRECT,
                        mapOf(TranslationKey.POINTS to pointString)
                    ) + " " + translation.translate(TRIVIA_CORRECT3))
                    val toReturn = SpannableString(pointTranslation)
                    val pointsValue = translation.translate(
                        TRIVIA_CORRECT, mapOf(TranslationKey.POINTS to pointString)
                    )
                    // Finds the points sentence inside the full text and colors only that range.
                    val pointsStart = pointTranslation.indexOf(pointsValue)
                    toReturn.setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                context,
                                R.color.pointsColor
                            )
                        ),
                        pointsStart,
                        pointsStart + pointsValue.length,
                        0
                    )
                    tvResult.text = toReturn
                } ?: run {
                    tvResult.text = translation.translate(TRIVIA_CORRECT_SIMPLE)
                }
            } else {
                tvResult.text =
                    translation.translate(TRIVIA_WRONG) + "\n" + translation.translate(TRIVIA_WRONG2)
            }
            tvResult.visibility = View.VISIBLE
        } else if (designType == DesignType.KIDOODLE) {
            // KIDOODLE removes no views. It marks every answer, then after MARK_DONE_DELAY hides
            // both answer containers and shows either the correct panel or the wrong panel.
            deInitArrows()
            val currentContainer = if (needsScroll) {
                findViewById<LinearLayout>(R.id.scrollContainer)
            } else {
                findViewById<LinearLayout>(R.id.container)
            }
            currentContainer.children.map(ITGTriviaViewAnswerFilter).filterNotNull().toList().forEach {
                itgEnvironment?.let { ie ->
                    it.markDone(answerResult, ie)
                }
            }

            postDelayed({
                findViewById<LinearLayout>(R.id.container).visibility = View.GONE
                findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.GONE
                setupAnswers(answerResult)
                if (answerResult.isCorrect) {
                    findViewById<LinearLayout>(R.id.llCorrectResult).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llWrongResult).visibility = View.GONE
                    // toInt truncates the value, so 12.9 shows as "+12". Null points leave the
                    // badge empty.
                    findViewById<TextView>(R.id.pointsBadgeLabel).text = points?.let { "+" + it.toInt() } ?: ""
                } else {
                    findViewById<LinearLayout>(R.id.llCorrectResult).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llWrongResult).visibility = View.VISIBLE
                }
            }, MARK_DONE_DELAY)
        }
    }

    /**
     * Fills the KIDOODLE result panels. The wrong row is visible only for an incorrect answer. Its
     * icon and title come from the trivia answer whose text matches the chosen answer.
     */
    private fun setupAnswers(answerResult: TriviaAnswer) {
        if (designType == DesignType.KIDOODLE) {
            findViewById<LinearLayout>(R.id.llAnswers)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llWrongAnswer)?.visibility =
                if (answerResult.isCorrect) View.GONE else View.VISIBLE

            trivia?.question?.answers?.firstOrNull { it.answer == answerResult.answer }?.let { wrongAnswer ->
                findViewById<ImageView>(R.id.ivIconWrong)?.setImageDrawable(null)
                findViewById<ImageView>(R.id.ivIconWrong)?.visibility = if (!wrongAnswer.image.isNullOrEmpty()) View.VISIBLE else View.GONE
                wrongAnswer.image?.let { image ->
                    Picasso.get().load(itgEnvironment?.prepareImageUrl(image))
                        .into(findViewById<ImageView>(R.id.ivIconWrong))
                }
                findViewById<TextView>(R.id.tvTitleWrong)?.text = wrongAnswer.answer
            }

            findViewById<ImageView>(R.id.ivIconCorrect)?.visibility = if (!answerResult.correctAnswer.image.isNullOrEmpty()) View.VISIBLE else View.GONE
            // The correct answer's icon follows the same pattern: hidden without an image,
            // cleared, then loaded through prepareImageUrl.
            findViewById<ImageView>(R.id.ivIconCorrect).setImageDrawable(null)
            answerResult.correctAnswer.image?.let { image ->
                Picasso.get().load(itgEnvironment?.prepareImageUrl(image))
                    .into(findViewById<ImageView>(R.id.ivIconCorrect))
            }
            findViewById<TextView>(R.id.tvTitleCorrect)?.text = answerResult.correctAnswer.answer
        }
    }

    /**
     * Marks the view completed so the countdown will not close it, and replaces the question and
     * flip promotion with the error container. repeatedAnswer is only passed on to the
     * didShowError hook.
     */
    internal fun showError(repeatedAnswer: Boolean) {
        this.completed = true
        findViewById<ImageView>(R.id.logo_itg)?.visibility = View.GONE
        setIsLoading(false)
        findViewById<ImageView>(R.id.errorIcon)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.closeButton).requestFocus()
        findViewById<LinearLayout>(R.id.flipContainer)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.questionContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.errorContainer).visibility = View.VISIBLE
        this.didShowError(repeatedAnswer)
    }

    /**
     * Always cancels the countdown, so no further ticks or timeout fire. It notifies the listener
     * only while the view is not yet closing, so repeated calls are harmless until setIsClosing
     * runs.
     */
    fun close(fromButton: Boolean) {
        countDownTimer?.cancel()
        countDownTimer = null
        if (!this.isClosing) {
            listener?.closeInteractionPrepare(this, fromButton)
        }
    }

    override fun startFocus() {
        getInitialFocusView().requestFocus()
    }

    override fun getInitialFocusView(): View =
        initialFocusView(didAnswer)

    /**
     * Once answered, focus starts on the close button. Otherwise it starts on the first answer
     * view, or on the close button when there are no answers.
     */
    open fun initialFocusView(didAnswer: Boolean): View {
        return if (didAnswer) findViewById<TextView>(R.id.closeButton)
        else {
            val answerViews = answerViews
            return if (answerViews.isEmpty()) {
                findViewById(R.id.closeButton)
            } else {
                answerViews.first()
            }
        }
    }

    private fun startTimer() {
        // maxTime keeps the starting duration as the denominator for the graphic timer, while time
        // counts down.
        val maxTime = time

        displayTime(maxTime)
        countDownTimer = object : CountDownTimer(time * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                time -= 1
                displayTime(maxTime)
            }

            override fun onFinish() {
                // Forces the value to 0 so the final display is exact, however many ticks actually
                // ran.
                time = 0
                displayTime(maxTime)
                // Closes with fromButton false only when no answer was given and no result or
                // error was shown.
                if (!completed && !didAnswer) {
                    close(false)
                }
            }
        }
        countDownTimer?.start()
    }

    internal fun displayTime(maxTime: Int) {
        if (timerSlices.isNotEmpty()) {
            findViewById<TextView>(R.id.timerText)?.visibility = View.GONE
            findViewById<TextView>(R.id.timerText2)?.visibility = View.GONE
            // Picks the frame in proportion to the time elapsed. For example, with 10 slices and
            // maxTime 30, time 12 gives (10*18)/30 = 6. Time 0 gives 10, which is clamped to the
            // last frame, 9.
            val index = (timerSlices.size * (maxTime - time)) / maxTime
            findViewById<ImageView>(R.id.ivTimer)?.setImageBitmap(
                timerSlices.getOrNull(
                    index.coerceAtMost(
                        timerSlices.size - 1
                    )
                )
            )
        } else {
            // Text mode. For example, 75 seconds gives minutes 1 and seconds 15, shown through the
            // compound strings. 45 seconds shows "45" with the plain seconds label.
            val minutes = time / 60
            val seconds = time % 60
            if (minutes == 0) {
                findViewById<TextView>(R.id.timerText).text = "$seconds"
                findViewById<TextView>(R.id.timerText2).text =
                    translation.translate(GENERAL_SECONDS)
            } else {
                findViewById<TextView>(R.id.timerText).text =
                    translation.translate(GENERAL_MINUTES_COMP, mapOf(TranslationKey.NUMBER to minutes.toString()))
                findViewById<TextView>(R.id.timerText2).text =
                    translation.translate(GENERAL_SECONDS_COMP, mapOf(TranslationKey.NUMBER to seconds.toString()))
            }
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    /**
     * Reports the type "Quiz" with the question text and the sponsor name. Both are null before
     * configure.
     */
    override fun getAnalyticsInfo(): AnalyticsInfo? =
        AnalyticsInfo(
            "Quiz",
            trivia?.question?.question,
            trivia?.question?.promotion?.sponsor?.name
        )

    override fun updatePoints(info: ITGPointsInfo) {
        // Uses the same format as the result text, so 1500.0 credit points show as "1,500".
        val format = DecimalFormat("#,##0.#")
        val credit = format.format(info.creditPoints)
        val exPoints = format.format(info.exPoints)
        findViewById<TextView>(R.id.tvCredits)?.text = credit
        findViewById<TextView>(R.id.tvExPoints)?.text = exPoints
        findViewById<TextView>(R.id.tvLevel)?.text = info.level.toString()
    }

    override fun getID(): String {
        // Empty until configure has stored a trivia.
        return trivia?.question?.id ?: ""
    }

    /**
     * Does nothing without a promotion. Otherwise a new java.util.Timer waits promotion.delay
     * milliseconds on its own thread, then posts the reveal to the UI thread. If the context is
     * not an Activity, the promotion is never shown.
     */
    private fun showPromotionIfNeeded(trivia: Trivia) {
        val promotion = trivia.question.promotion ?: return
        val timer = Timer("delay", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                val activity =
                    context as? Activity ?: return
                activity.runOnUiThread(ITGTriviaViewPromotionRunnable(this@ITGTriviaView, promotion))
            }
        }, promotion.delay)
    }

    /**
     * A DISPLAY promotion is inserted hidden at the top of mainContainer. A FLIP promotion is
     * inserted at the front of flipContainer, if the layout has one. Any other promotion type
     * builds nothing.
     */
    private fun preparePromotion(promotion: Promotion?, resourceBaseURL: String) {
        promotion ?: return
        if (promotion.promotionType == PromotionType.DISPLAY) {
            val pView = PromotionView(context)
            pView.configure(promotion, resourceBaseURL)
            pView.visibility = View.GONE
            findViewById<LinearLayout>(R.id.mainContainer).addView(pView, 0)
            promotionView = pView
        } else if (promotion.promotionType == PromotionType.FLIP) {
            val pFlipView = PromotionFlipView(context)
            pFlipView.configure(promotion, resourceBaseURL)
            findViewById<LinearLayout>(R.id.flipContainer)?.addView(pFlipView, 0)
            promotionFlipView = pFlipView
        }
    }

    internal fun showPromotion(promotion: Promotion?) {
        promotion ?: return
        if (promotion.promotionType == PromotionType.DISPLAY) {
            Log.d(javaClass.simpleName, "showPromotion $promotion")
            // Has no effect if preparePromotion did not build a display view.
            promotionView?.adjustAndAnimateIn()

        } else if (promotion.promotionType == PromotionType.FLIP) {
            if (promotionFlipView == null) {
                return
            }
            findViewById<LinearLayout>(R.id.flipContainer)?.visibility = View.VISIBLE
            val fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            findViewById<LinearLayout>(R.id.flipContainer)?.animation = fadeIn
            findViewById<LinearLayout>(R.id.flipContainer)?.startAnimation(fadeIn)
            promotionFlipView?.adjustAndAnimateIn()

            // The int focusable setter exists only from API 26. On newer devices, the answer
            // buttons in container and the scroller stop taking focus while the flip promotion
            // shows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                findViewById<LinearLayout>(R.id.container).children
                    .mapNotNull(ITGTriviaViewAnswerFilter).forEach {
                        it.findViewById<Button>(R.id.answerButton).focusable = View.NOT_FOCUSABLE
                    }
                findViewById<HorizontalScrollView>(R.id.scroller).focusable = View.NOT_FOCUSABLE
            }
        }
    }

    private fun applyDesign(
        designInfo: DesignInfo?,
        itgEnvironment: ITGEnvironment,
        font: Font?,
        imageSize: ImageSize
    ) {
        // Without design info, the layout keeps its own styling and no fonts, colors or images are
        // applied.
        designInfo ?: return

        // listOfNotNull drops ids missing from the current layout, so one list serves both
        // layouts.
        val textViews = listOfNotNull<TextView>(
            findViewById(R.id.tvQuestion),
            findViewById(R.id.tvResult),
            findViewById(R.id.closeButton),
            findViewById(R.id.userAreaButton),
            findViewById(R.id.timerText),
            findViewById(R.id.timerText2),
            findViewById(R.id.tvLevelLabel),
            findViewById(R.id.tvCreditsLabel),
            findViewById(R.id.tvLevel),
            findViewById(R.id.tvCredits),
            findViewById(R.id.itg_bottom_btn_center),
            findViewById(R.id.tvExPoints),
            findViewById(R.id.menuButton),
            findViewById(R.id.tvCorrectMsg1),
            findViewById(R.id.tvCorrectMsg2),
            findViewById(R.id.tvWrongMsg1),
            findViewById(R.id.tvWrongMsg2)
        )

        if (designType == DesignType.DEFAULT) {
            applyDefaultDesign(designInfo, font, itgEnvironment, textViews)
        } else {
            applyKidoodleDesign(designInfo, font, itgEnvironment, textViews, imageSize)
        }
    }

    private fun applyDefaultDesign(designInfo: DesignInfo, font: Font?, itgEnvironment: ITGEnvironment, textViews: List<TextView>) {
        // Picks the background image. A phone in portrait uses the portrait image when present.
        // Otherwise a phone uses the landscape image, falling back to the general image. A TV
        // always uses the general image.
        val isTV = isTV(context)
        orientatedBackground =
            !isTV && designInfo.backgroundImageMobilePortrait.isNullOrBlank().not()
                    && designInfo.backgroundImageMobileLandscape.isNullOrBlank().not()
        val isPortrait = context.isPortrait()
        val backgroundResource = if (!isTV && isPortrait && designInfo.backgroundImageMobilePortrait.isNullOrBlank().not()) {
            designInfo.backgroundImageMobilePortrait
        } else if (!isTV) {
            if (designInfo.backgroundImageMobileLandscape.isNullOrBlank().not()) {
                designInfo.backgroundImageMobileLandscape
            } else {
                designInfo.backgroundImage
            }
        } else {
            designInfo.backgroundImage
        }

        // Until the bitmap arrives, the container is plain black. The loaded bitmap is passed
        // through flipIfNeeded and set on the UI thread through the Activity.
        backgroundResource?.takeIf { it.isNotBlank() }?.let { background ->
            findViewById<LinearLayout>(R.id.activityContainer).background = null
            findViewById<LinearLayout>(R.id.activityContainer).setBackgroundColor(
                Color.parseColor(
                    "#000000"
                )
            )
            val url = itgEnvironment.prepareImageUrl(background)
            backgroundTarget = object : Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    val activity = context as? Activity
                    activity?.runOnUiThread {
                        bitmap?.let {
                            findViewById<LinearLayout>(R.id.activityContainer).setBackground(
                                BitmapDrawable(resources, it.flipIfNeeded())
                            )
                        }
                        // Releasing the reference lets the target be collected once the background
                        // has been applied.
                        backgroundTarget = null
                    }
                }
            }
            Picasso.get().load(url).into(backgroundTarget!!)
        }

        if (designInfo.logoImage.isNullOrBlank().not()
            && findViewById<ImageView>(R.id.logo_itg) != null
        ) {
            itgEnvironment.let { iei ->
                val url = iei.prepareImageUrl(designInfo.logoImage)
                Picasso.get().load(url).into(findViewById<ImageView>(R.id.logo_itg))
            }
        }

        // A design text color applies to every text view collected in applyDesign.
        designInfo.character?.textColor?.takeIf { it.isNotBlank() }?.let { color ->
            val parsedColor = Color.parseColor(color)
            textViews.forEach { textView -> textView.setTextColor(parsedColor) }
        }

        designInfo.defaultButton?.backgroundColor?.takeIf { it.isNotBlank() }?.let { color ->
            val parsedColor = Color.parseColor(color)
            findViewById<ProgressBar>(R.id.loadingIndicator)?.indeterminateTintList = ColorStateList.valueOf(parsedColor)
        }

        // Passes this view as the lifecycle owner, along with the design font family, the font and
        // the resource base URL.
        RemoteFontManager.applyFont(
            textViews,
            this as LifecycleOwner,
            designInfo.character?.fontFamily,
            font,
            itgEnvironment.resourceBaseURL
        )

        // Replaces the yellow gradient from setLayoutDirection with the design button color. This
        // local list shadows the parameter and covers only the three buttons.
        designInfo.defaultButton?.backgroundColor?.takeIf { it.isNotBlank() }?.let { color ->
            val parsedColor = Color.parseColor(color)
            val textViews = listOf<TextView>(
                findViewById<Button>(R.id.userAreaButton),
                findViewById<Button>(R.id.menuButton),
                findViewById<TextView>(R.id.closeButton)
            )
            textViews.forEach {
                it.setGradient(
                    parsedColor, corners = false, switchAround45Deg = Translation.isRTL(), context = context
                )
            }
        }
    }

    /**
     * Order of steps: borders, section weights, section content, timer, image-size margins, then
     * the arrow tint.
     */
    private fun applyKidoodleDesign(designInfo: DesignInfo, font: Font?, itgEnvironment: ITGEnvironment, textViews: List<TextView>, imageSize: ImageSize) {

        setupBorders(designInfo.mainSlip?.generalSettings?.showBorder ?: false, designInfo.mainSlip?.generalSettings)
        updateViewWeights(designInfo)
        designInfo.mainSlip?.let { mainSlip ->
            setupSections(mainSlip, itgEnvironment)
        }
        designInfo.mainSlip?.timerSettings?.let { timerSettings ->
            KidoodleSlipExtensions.setupTimer(this, timerSettings, designInfo.mainSlip?.generalSettings?.showBorder ?: false, itgEnvironment)
        }
        setupImageSizeMode(imageSize)
        findViewById<FrameLayout>(R.id.flArrowContainer)?.also {
            it.setBackgroundTintHexColor(designInfo.mainSlip?.answerSettings?.buttonColor)
        }
    }

    /**
     * Each section is shown unless generalSettings explicitly disables it; a missing setting
     * counts as shown. Hidden sections skip their setup. The timer section is set up separately in
     * applyKidoodleDesign.
     */
    private fun setupSections(mainSlip: MainSlip, itgEnvironment: ITGEnvironment) {
        val logoSection = mainSlip.generalSettings?.logoSettingsShow ?: true
        val questionSection = mainSlip.generalSettings?.questionSettingsShow ?: true
        val answerSection = mainSlip.generalSettings?.answerSettingsShow ?: true
        val timerSection = mainSlip.generalSettings?.timerSettingsShow ?: true

        findViewById<FrameLayout>(R.id.flLogoSection).visibility = if (logoSection) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.flQuestionSection).visibility = if (questionSection) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.flAnswerSection).visibility = if (answerSection) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.flTimerSection).visibility = if (timerSection) View.VISIBLE else View.GONE

        if (logoSection) {
            mainSlip.logoSettings?.let { logoSettings ->
                setupLogoSection(logoSettings, itgEnvironment)
            }
        }

        if (questionSection) {
            mainSlip.questionSetings?.let { questionSettings ->
                setupQuestionSection(questionSettings, itgEnvironment)
            }
        }

        if (answerSection) {
            mainSlip.answerSettings?.let { answerSettings ->
                setupAnswerSection(answerSettings, itgEnvironment)
            }
        }
    }

    private fun setupLogoSection(logoSettings: LogoSettings, itgEnvironment: ITGEnvironment) {
        // Only an explicit false uses the background color. Null or true tries the background
        // image instead, and nothing is set when the image is empty.
        if (logoSettings.showBackgroundImage == false) {
            findViewById<LinearLayout>(R.id.ll_logo_container).setBackgroundHexColor(logoSettings.backgroundColor)
        } else {
            logoSettings.backgroundImage?.takeIf { it.isNotEmpty() }?.let {
                findViewById<LinearLayout>(R.id.ll_logo_container).setBackgroundImage(logoSettings.backgroundImage, itgEnvironment)
            }
        }

        if (logoSettings.logoImage.isNullOrBlank().not()
                && findViewById<ImageView>(R.id.logo_itg) != null
            ) {
                itgEnvironment.let { iei ->
                    val url = iei.prepareImageUrl(logoSettings.logoImage)
                    // Clears the old logo so it does not show while Picasso loads the new one.
                    findViewById<ImageView>(R.id.logo_itg)?.setImageDrawable(null)
                    Picasso.get().load(url).into(findViewById<ImageView>(R.id.logo_itg))
                }
        }
    }

    private fun setupQuestionSection(questionSettings: QuestionSettings, itgEnvironment: ITGEnvironment) {
        if (questionSettings.showBackgroundImage == false) {
            findViewById<TextView>(R.id.tvQuestion).setBackgroundHexColor(questionSettings.backgroundColor)
        } else {
            questionSettings.backgroundImage?.takeIf { it.isNotEmpty() }?.let { image ->
                findViewById<TextView>(R.id.tvQuestion).setBackgroundImage(questionSettings.backgroundImage, itgEnvironment)
            }
        }

        // The question text color is applied whichever background was chosen.
        findViewById<TextView>(R.id.tvQuestion).setTextHexColor(questionSettings.textColor)
    }

    private fun setupAnswerSection(answerSettings: AnswerSettings, itgEnvironment: ITGEnvironment) {
        if (answerSettings.showBackgroundImage == false) {
            findViewById<FrameLayout>(R.id.flAnswerBackground).setBackgroundHexColor(answerSettings.backgroundColor)
        } else {
            answerSettings.backgroundImage?.takeIf { it.isNotEmpty() }?.let { image ->
                findViewById<FrameLayout>(R.id.flAnswerBackground).setBackgroundImage(answerSettings.backgroundImage, itgEnvironment)
            }
        }
    }

    /**
     * With borders on, each section gets a border background color, falling back to a fixed hex
     * value, plus 4 dp of vertical spacing. With borders off, the color is transparent and the
     * spacing is 0.
     */
    private fun setupBorders(showBorder: Boolean, generalSettings: GeneralSettings?) {
        val borderColor = if (showBorder) {
            Color.parseColor(generalSettings?.borderColor ?: "#262626")
        } else {
            Color.TRANSPARENT
        }
        findViewById<FrameLayout>(R.id.flLogoSection)?.setBackgroundColor(borderColor)
        findViewById<FrameLayout>(R.id.flQuestionSection)?.setBackgroundColor(borderColor)
        findViewById<FrameLayout>(R.id.flAnswerSectionBackground)?.setBackgroundColor(borderColor)
        findViewById<FrameLayout>(R.id.flTimerSection)?.setBackgroundColor(borderColor)

        val padding = if (showBorder) dpToPixel(4, context) else 0
        findViewById<LinearLayout>(R.id.ll_logo_container).apply {
            val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = padding
            layoutParams.bottomMargin = padding
            this.layoutParams = layoutParams
        }

        findViewById<TextView>(R.id.tvQuestion).apply {
            val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = padding
            layoutParams.bottomMargin = padding
            this.layoutParams = layoutParams
        }

        findViewById<TextView>(R.id.tvQuestion).apply {
            val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = padding
            layoutParams.bottomMargin = padding
            this.layoutParams = layoutParams
        }

        findViewById<FrameLayout>(R.id.flAnswerLayout)?.let { answerLayout ->
            answerLayout.setPadding(
                answerLayout.paddingLeft,
                padding,
                answerLayout.paddingRight,
                padding
            )
        }
        findViewById<FrameLayout>(R.id.flTimerSection)?.let { timerLayout ->
            timerLayout.setPadding(
                timerLayout.paddingLeft,
                padding,
                timerLayout.paddingRight,
                padding
            )
        }

        // Adds the same spacing on the answer layout's leading edge, which is the right side for
        // RTL and the left side otherwise.
        if (Translation.isRTL()) {
            findViewById<FrameLayout>(R.id.flAnswerLayout)?.let { answerLayout ->
                answerLayout.setPadding(
                    answerLayout.paddingLeft,
                    answerLayout.paddingTop,
                    padding,
                    answerLayout.paddingBottom
                )
            }
        } else {
            findViewById<FrameLayout>(R.id.flAnswerLayout)?.let { answerLayout ->
                answerLayout.setPadding(
                    padding,
                    answerLayout.paddingTop,
                    answerLayout.paddingRight,
                    answerLayout.paddingBottom
                )
            }
        }

        // Gives the question, the extra container and the logo container the same start margin as
        // the border spacing.
        listOfNotNull(
            findViewById<TextView>(R.id.tvQuestion),
            findViewById<View>(R.id.llExtraContainer),
            findViewById<LinearLayout>(R.id.ll_logo_container),
        ).forEach { view ->
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.marginStart = padding
            view.layoutParams = layoutParams
        }
    }

    /**
     * The percent values are used directly as LinearLayout weights. For example, 20, 30, 40 and 10
     * give each section that share of the space. A missing value leaves that section's weight from
     * the layout.
     */
    private fun updateViewWeights(designInfo: DesignInfo) {
        designInfo.mainSlip?.generalSettings?.logoSettingsWidthPercent?.let {
            findViewById<FrameLayout>(R.id.flLogoSection)?.let { flLogoSection ->
                (flLogoSection.layoutParams as LayoutParams).apply {
                    this.weight = it.toFloat()
                    flLogoSection.layoutParams = this
                }
            }
        }
        designInfo.mainSlip?.generalSettings?.questionSettingsWidthPercent?.let {
            findViewById<FrameLayout>(R.id.flQuestionSection)?.let { flQuestionSection ->
                (flQuestionSection.layoutParams as LayoutParams).apply {
                    this.weight = it.toFloat()
                    flQuestionSection.layoutParams = this
                }
            }
        }
        designInfo.mainSlip?.generalSettings?.answerSettingsWidthPercent?.let {
            findViewById<FrameLayout>(R.id.flAnswerSection)?.let { flAnswerSection ->
                (flAnswerSection.layoutParams as LayoutParams).apply {
                    this.weight = it.toFloat()
                    flAnswerSection.layoutParams = this
                }
            }
        }
        designInfo.mainSlip?.generalSettings?.timerSettingsWidthPercent?.let {
            findViewById<FrameLayout>(R.id.flTimerSection)?.let { flTimerSection ->
                (flTimerSection.layoutParams as LayoutParams).apply {
                    this.weight = it.toFloat()
                    flTimerSection.layoutParams = this
                }
            }
        }
        // Requests layout on each section, so the new weights take effect.
        findViewById<FrameLayout>(R.id.flLogoSection)?.let { flLogoSection ->
            flLogoSection.requestLayout()
        }
        findViewById<FrameLayout>(R.id.flTimerSection)?.let { flTimerSection ->
            flTimerSection.requestLayout()
        }
        findViewById<FrameLayout>(R.id.flAnswerSection)?.let { flAnswerSection ->
            flAnswerSection.requestLayout()
        }
        findViewById<FrameLayout>(R.id.flQuestionSection)?.let { flQuestionSection ->
            flQuestionSection.requestLayout()
        }
    }

    /**
     * Shows the spinner and dims the answer containers and result text while loading. Passing
     * false restores full alpha.
     */
    internal fun setIsLoading(isLoading: Boolean) {
        findViewById<ProgressBar>(R.id.loadingIndicator)?.visibility =
            if (isLoading) View.VISIBLE else View.GONE
        listOfNotNull(
            findViewById<LinearLayout>(R.id.container),
            findViewById<HorizontalScrollView>(R.id.scroller),
            findViewById<TextView>(R.id.tvResult),
        ).forEach {
            it.alpha = if (isLoading) LOADING_ALPHA else NORMAL_ALPHA
        }
    }

    /**
     * Empty hooks that subclasses can override: after an answer is shown, after an error is shown,
     * and at the end of configure.
     */
    open fun didAnswerTrivia() {
    }

    open fun didShowError(repeatedAnswer: Boolean) {
    }

    open fun didLoadView() {
    }

    /**
     * Hides the arrow first, then checks again after 100 ms, once layout has run. The arrow shows
     * only when the scroller is visible and can still scroll in the reading direction: -1 for RTL,
     * 1 otherwise.
     */
    private fun initArrows() {
        deInitArrows()
        postDelayed({
            val enabled = findViewById<HorizontalScrollView>(R.id.scroller).let {
                it.visibility == View.VISIBLE && findViewById<HorizontalScrollView>(R.id.scroller).canScrollHorizontally(
                    if (Translation.isRTL()) -1 else 1
                )
            }
            // Widens the last item's end margin when the arrow shows.
            setupLastItemMargin(enabled)
            flArrow.setVisibility(if (enabled) View.VISIBLE else View.GONE)
            // Points the arrow image in the reading direction.
            findViewById<ImageView>(R.id.ivArrow)?.rotation =
                if (translation.isRTL()) -90f else 90f
        }, 100)
    }

    /**
     * KIDOODLE markDone calls this, so the arrow disappears before the result panels appear.
     */
    private fun deInitArrows() {
        flArrow.setVisibility(View.GONE)
        setupLastItemMargin(false)
    }

    /**
     * Changes only the last child of scrollContainer. With no children, nothing happens.
     */
    private fun setupLastItemMargin(enabled: Boolean) {
        val scrollContainer = findViewById<LinearLayout>(R.id.scrollContainer)
        scrollContainer.children.lastOrNull()?.let { lastView ->
            val marginEndRes =
                if (enabled) R.dimen.slip_content_margin_end_arrow_enabled else R.dimen.slip_content_margin_end_arrow_disabled
            val marginEdnPx = resources.getDimensionPixelSize(marginEndRes)
            val lastParamsLayout = lastView.layoutParams as MarginLayoutParams

            lastParamsLayout.setMarginEnd(marginEdnPx)
            lastView.layoutParams = lastParamsLayout
        }
    }

    /**
     * KIDOODLE only. Grows activityContainer to the lifted height, pushes the answer background
     * and timer section down by the lift offset, and gives the arrow its own content offset.
     * clAnswerLayout keeps a zero top margin.
     */
    private fun enableTopLift() {
        if (designType == DesignType.KIDOODLE) {
            findViewById<LinearLayout>(R.id.activityContainer).let {
                val layoutParams = it.layoutParams
                layoutParams.height =
                    resources.getDimensionPixelSize(R.dimen.slip_tv_lifted_height)
                it.layoutParams = layoutParams
            }
            val topMargin = resources.getDimensionPixelOffset(R.dimen.slip_tv_lift_top)
            listOfNotNull(
                findViewById<FrameLayout>(R.id.flAnswerBackground),
                findViewById<FrameLayout>(R.id.flTimerSection),
            ).forEach {

                val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = topMargin
                    it.layoutParams = layoutParams
            }
            flArrow.let {
                val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin =
                    resources.getDimensionPixelSize(R.dimen.slip_tv_content_lift_top)
                it.layoutParams = layoutParams
            }
            findViewById<ConstraintLayout>(R.id.clAnswerLayout).let {
                val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = 0
                it.layoutParams = layoutParams
            }
        }
    }

    /**
     * Reverses enableTopLift, restoring the base height and zero top margins. It also runs for
     * MIDDLE and SMALL, so reconfiguring with a smaller size undoes an earlier lift.
     */
    private fun disableTopLift() {
        if (designType == DesignType.KIDOODLE) {
            findViewById<LinearLayout>(R.id.activityContainer).let {
                val layoutParams = it.layoutParams
                layoutParams.height = resources.getDimensionPixelSize(R.dimen.slip_tv_base_height)
                it.layoutParams = layoutParams
            }
            listOfNotNull(
                findViewById<FrameLayout>(R.id.flAnswerBackground),
                findViewById<FrameLayout>(R.id.flTimerSection),
            ).forEach {
                val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = 0
                it.layoutParams = layoutParams
            }
            flArrow.let {
                val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = 0
                it.layoutParams = layoutParams
            }
            findViewById<ConstraintLayout>(R.id.clAnswerLayout).let {
                val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = 0
                it.layoutParams = layoutParams
            }
        }
    }

    /**
     * Only LARGE lifts the slip. MIDDLE and SMALL share the no-lift top margin and differ only in
     * the start margin of the answer row.
     */
    private fun setupImageSizeMode(imageSize: ImageSize) {
        if (imageSize == ImageSize.LARGE) {
            enableTopLift()
        } else {
            disableTopLift()
        }
        when (imageSize) {
            ImageSize.LARGE -> {
                setupImageSizeMode(R.dimen.slip_tv_lift_top, R.dimen.slip_content_large_start_margin)
            }

            ImageSize.MIDDLE -> {
                setupImageSizeMode(R.dimen.slip_tv_no_lift_top, R.dimen.slip_content_middle_start_margin)
            }

            ImageSize.SMALL -> {
                setupImageSizeMode(R.dimen.slip_tv_no_lift_top, R.dimen.slip_content_small_start_margin)
            }
        }
    }

    /**
     * Applies the chosen dimensions to the answer row's start and top margins, and the same top
     * margin to both result panels.
     */
    private fun setupImageSizeMode(
        @DimenRes imageMarginTop: Int,
        @DimenRes imageStartMargin: Int
    ) {
        findViewById<LinearLayout>(R.id.llAnswers).let {
            val params = it.layoutParams as ViewGroup.MarginLayoutParams
            params.marginStart =
                resources.getDimensionPixelSize(imageStartMargin)
            params.topMargin =
                resources.getDimensionPixelSize(imageMarginTop)
            it.layoutParams = params
        }
        listOfNotNull(
            findViewById<LinearLayout>(R.id.llCorrectResult),
            findViewById<LinearLayout>(R.id.llWrongResult)
        ).forEach {
            val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin =
                resources.getDimensionPixelSize(imageMarginTop)
            it.layoutParams = layoutParams
        }
    }

    /**
     * Returns the orientation captured at construction, even after the device rotates.
     */
    override fun isPortrait(): Boolean = loadedPortrait
}
