/*
 * Shows one trivia question as a slip. It inflates a DEFAULT or KIDOODLE layout, styles it from a
 * DesignInfo, adds one answer view per answer and runs a countdown. After an answer it collapses
 * the answer list into a result display. configure is the entry point and expects the layout to be
 * inflated already. It applies texts, direction and design, builds the answers, then starts the
 * timer or shows a stored answer, prepares any promotion and sets up the scroll arrow. Answer
 * clicks go to TriviaAnswerListener, and the host returns the outcome through didGetAnswerResult
 * or showError. The flags didAnswer, completed and isClosing are shared by the click handler, the
 * countdown and close.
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
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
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

/**
 * Trivia slip view. The open members createAnswerView, updateTranslations, setLayoutDirection and
 * initialFocusView, and the did* hooks, let a subclass change the answer views, texts and focus,
 * and react to load, answer and error.
 */
internal open class ITGTriviaView : LifecycleAwareLinearLayout, ITGInteraction {

    /**
     * Callbacks to the host: one when the user picks an answer, one when the view asks to be
     * closed.
     */
    interface TriviaAnswerListener {
        /**
         * The host calls onCompleted when its request is done; here that only clears the loading
         * state set by the click handler.
         */
        fun didSelectTriviaAnswer(answer: String, triviaID: String, onCompleted: () -> Unit)
        /**
         * The close button passes !didAnswer, so fromButton is true only when closing before any
         * answer; countdown expiry passes false.
         */
        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
    }

    internal var listener: TriviaAnswerListener? = null

    /**
     * Set in configure and null before it, which is why getID and getAnalyticsInfo have fallbacks.
     */
    private var trivia: Trivia? = null
    /**
     * True once an answer exists, either stored in the Trivia at configure or picked by a click.
     * It blocks further clicks and stops the countdown from closing the view.
     */
    internal var didAnswer: Boolean = false
    /**
     * Set by setAnswered and showError; the countdown's onFinish closes only while this and
     * didAnswer are both false.
     */
    internal var completed: Boolean = false
    /**
     * Set through setIsClosing; once true, close still cancels the timer but no longer calls
     * closeInteractionPrepare.
     */
    internal var isClosing: Boolean = false
    /**
     * True for KIDOODLE or for more than three answers; answers then go into scrollContainer
     * inside the horizontal scroller instead of container.
     */
    private var needsScroll: Boolean = false
    /**
     * Seconds left in the countdown; configure overwrites the default and each tick lowers it by
     * one.
     */
    internal var time: Int = 30
    private var promotionView: PromotionView? = null
    private var promotionFlipView: PromotionFlipView? = null
    /**
     * Cleared only by the constructor that takes custom = false, which also inflates the layout.
     */
    private var isCustom: Boolean = true
    override var translation: Translation = Translation(context)
    /**
     * True only on non-TV devices when both the mobile portrait and the mobile landscape
     * backgrounds are set.
     */
    private var orientatedBackground: Boolean = false
    /**
     * Keeps a strong reference to the Picasso target, because Picasso holds a Target only weakly
     * and the load could otherwise be lost before it finishes. It is reset to null after a bitmap
     * arrives.
     */
    private var backgroundTarget: Target? = null

    /**
     * Orientation at creation time; isPortrait returns this value, not the current orientation.
     */
    private var loadedPortrait: Boolean = context.isPortrait()
    private var itgEnvironment: ITGEnvironment? = null
    /**
     * Only the constructor with custom = false changes this; every other constructor keeps
     * DEFAULT.
     */
    private var designType: DesignType = DesignType.DEFAULT
    /**
     * Frames for the graphic countdown; when the list is empty, displayTime shows the time as text
     * instead.
     */
    private var timerSlices: List<Bitmap> = listOf()


    override fun getPromotionView(): PromotionView? {
        return promotionView
    }

    override fun setPromotionView(promotionView: PromotionView?) {
        this.promotionView = promotionView
    }

    /**
     * Height of activityContainer from the last layout, so it is 0 before the first layout pass.
     */
    override val slipViewHeight: Int
        get() = findViewById<LinearLayout>(R.id.activityContainer).height

    /**
     * The alphas are used by setIsLoading.
     */
    companion object {
        private const val NORMAL_ALPHA = 1.0f
        private const val LOADING_ALPHA = 0.5f
        /**
         * In KIDOODLE, the marked answer views stay on screen for this many milliseconds before
         * the lists are swapped for the result panel.
         */
        private const val MARK_DONE_DELAY = 500L
    }

    /**
     * Both getters look the view up on each access, so they find it in whichever layout was
     * inflated.
     */
    private val timerView: View
        get() = findViewById(R.id.timerView)

    private val flArrow: View
        get() = findViewById(R.id.flArrow)

    /**
     * Inflates nothing and keeps designType DEFAULT, like the XML constructors below.
     */
    constructor(context: Context?) : super(context)

    /**
     * With custom = false, the layout for designType is inflated at once. With custom = true
     * nothing is inflated and designType stays DEFAULT, so the layout must be in place before
     * configure, whose view lookups expect those ids.
     */
    constructor(
        context: Context?,
        custom: Boolean,
        designType: DesignType,
    ) : super(context) {
        if (!custom) {
            this.designType = designType
            loadLayout(designType)
            isCustom = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) { initAttrs(attrs) }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { initAttrs(attrs) }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) { initAttrs(attrs) }

    /**
     * Attaches the chosen layout directly to this view (attachToRoot = true).
     */
    internal fun loadLayout(designType: DesignType) {
        LayoutInflater.from(context).inflate(
            if (designType == DesignType.KIDOODLE) R.layout.view_trivia_kidoodle else R.layout.view_trivia,
            this,
            true,
        )
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    /**
     * Order matters here. Texts, direction and design are applied to the inflated views first,
     * then state is stored, and the answer views use the stored designType and needsScroll.
     * setLayoutDirection sets the yellow button gradients before applyDesign, so a design button
     * color replaces them. imageSize only changes the KIDOODLE layout and the answer views.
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
        findViewById<TextView>(R.id.closeButton).setOnClickListener { close(!didAnswer) }
        updateTranslations()
        setLayoutDirection()
        applyDesign(designInfo, itgEnvironment, font, imageSize)

        this.itgEnvironment = itgEnvironment
        // Stamps the view with the time it was configured.
        this.tag = System.currentTimeMillis()
        this.time = time
        this.trivia = trivia
        this.timerSlices = timerSlices

        // Tints the optional separators with the default button color; Color.parseColor throws on
        // a malformed color string.
        designInfo?.defaultButton?.backgroundColor?.let { color ->
            findViewById<FrameLayout?>(R.id.flDeliminator)?.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor(color))
            findViewById<FrameLayout?>(R.id.flDeliminatorEnd)?.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor(color))
        }
        findViewById<TextView>(R.id.tvQuestion).text = trivia.question.question

        // A trivia that arrives already answered is shown in its result state further down, and
        // the timer does not start.
        didAnswer = (trivia.answer != null)
        // Example: four answers in DEFAULT scroll; three answers sit side by side in container.
        needsScroll = designType == DesignType.KIDOODLE || trivia.question.answers.size > 3

        if (needsScroll) {
            findViewById<LinearLayout>(R.id.container).visibility = View.GONE
            findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.VISIBLE
        }

        // Each answer view also receives the stored answer, which may be null.
        for (answer in trivia.question.answers) {
            val answerView = createAnswerView()
            answerView.configure(answer, trivia.answer, itgEnvironment, designInfo, font, imageSize)
            // Acts at most once, because didAnswer is set before the listener call and a second
            // tap returns early. The countdown is not cancelled here, but its onFinish no longer
            // closes the view because didAnswer is now true.
            answerView.setOnClickListener {
                if (didAnswer) return@setOnClickListener
                setIsLoading(true)
                didAnswer = true
                timerView.visibility = View.GONE
                findViewById<LinearLayout>(R.id.user_points).visibility = View.VISIBLE

                // Loading stays on until the host calls onCompleted.
                listener?.didSelectTriviaAnswer(
                    answer = answer.answer,
                    triviaID = trivia.question.id,
                    onCompleted = { setIsLoading(false) }
                )
            }

            if (needsScroll) {
                // KIDOODLE answers fill the scroller's height and size their width to their
                // content.
                if (designType == DesignType.KIDOODLE) {
                    answerView.layoutParams = LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }

                findViewById<LinearLayout>(R.id.scrollContainer).addView(answerView)
            } else {
                // The params are replaced after addView. Non-KIDOODLE answers get weight 1, so
                // they share the row equally; for example, three answers each take a third.
                // KIDOODLE answers keep their width and fill the height.
                val container = findViewById<LinearLayout>(R.id.container)
                container.addView(answerView)
                val lp = answerView.layoutParams
                answerView.layoutParams = if (designType == DesignType.KIDOODLE) {
                    LayoutParams(lp.width, ViewGroup.LayoutParams.MATCH_PARENT)
                } else {
                    LayoutParams(lp.width, lp.height, 1f)
                }
            }
        }

        // Sets the focus edges. The leading answer points to itself, so D-pad focus cannot leave
        // on that side, and the trailing answer passes focus to userAreaButton. In RTL the leading
        // side is on the right.
        if (translation.isRTL) {
            answerViews.firstOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusRightId =
                R.id.answerButton
            answerViews.lastOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusLeftId =
                R.id.userAreaButton
        } else {
            answerViews.firstOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusLeftId =
                R.id.answerButton
            answerViews.lastOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusRightId =
                R.id.userAreaButton
        }

        // A stored answer is shown with null points, so a correct answer among several options
        // gets the simple text. Otherwise the countdown starts.
        if (didAnswer) trivia.answer?.let { setAnswered(it, null) } else startTimer()

        updatePoints(pointsInfo)
        preparePromotion(promotion = trivia.question.promotion, resourceBaseURL = itgEnvironment.resourceBaseURL)
        // Promotions marked to show at start are scheduled now. The others wait for an answer,
        // which is either already stored or arrives later in didGetAnswerResult.
        if (trivia.question.showPromotionAtStart()) {
            showPromotionIfNeeded(trivia)
        } else {
            if (didAnswer)
                showPromotionIfNeeded(trivia)
        }

        // Must run after the answer views are added, because it measures the scroller and changes
        // its last child.
        initArrows()

        didLoadView()
    }

    /**
     * A subclass may return a different answer view; answerViews and markDone only see children
     * that are ITGTriviaAnswerView.
     */
    open fun createAnswerView(): ITGTriviaAnswerView = ITGTriviaAnswerView(context, false, designType)


    /**
     * menuButton is optional in the layout, so it is the only nullable lookup here.
     */
    open fun updateTranslations() {
        findViewById<TextView>(R.id.tvError).text = translation.translate(Translation.ERROR_CONTENT)
        findViewById<TextView>(R.id.tvLevelLabel).text = translation.translate(Translation.GENERAL_LEVEL)
        findViewById<TextView>(R.id.tvCreditsLabel).text = translation.translate(Translation.GENERAL_POINTS)
        findViewById<Button>(R.id.userAreaButton).text = translation.translate(Translation.GENERAL_ACCOUNT)
        findViewById<TextView>(R.id.closeButton).text = translation.translate(Translation.GENERAL_CLOSE)
        findViewById<Button?>(R.id.menuButton)?.text = translation.translate(Translation.GENERAL_MENU)
    }

    /**
     * Builds a TriviaAnswer from the server response and shows it. A missing pointsGiven becomes
     * 0.0, so a correct result among several answers shows zero points instead of the simple text.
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

        setAnswered(answer, points = answerResult.pointsGiven ?: 0.0)
        // A promotion not shown at start is scheduled now that the result is known.
        trivia?.let {
            if (!it.question.showPromotionAtStart()) {
                showPromotionIfNeeded(it)
            }
        }
    }

    /**
     * Besides setting the direction, sets self-pointing focus ids so D-pad focus stops at the
     * leading edge of container and the trailing edge of closeButton. RTL also gives
     * activityContainer the inverted background.
     */
    open fun setLayoutDirection() {
        if (translation.isRTL) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<LinearLayout>(R.id.activityContainer).background = ContextCompat.getDrawable(context, R.drawable.inverted_background)
            findViewById<LinearLayout>(R.id.container).nextFocusRightId = R.id.container
            findViewById<TextView>(R.id.closeButton).nextFocusLeftId = R.id.closeButton
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.mainContainer).layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.container).nextFocusLeftId = R.id.container
            findViewById<TextView>(R.id.closeButton).nextFocusRightId = R.id.closeButton
        }

        // DEFAULT starts the three buttons on a yellow gradient; applyDefaultDesign later replaces
        // it when the design sets a button color.
        if (designType == DesignType.DEFAULT) {
            val color = ContextCompat.getColor(context, R.color.buttonYellow)
            arrayListOf<View>(
                findViewById(R.id.userAreaButton),
                findViewById(R.id.menuButton),
                findViewById(R.id.closeButton)
            ).forEach { it.setGradient(color, false, Translation.isRTL, context) }
        }
    }

    /**
     * Common end state for a stored, clicked or server-returned answer. markDone builds the result
     * first; then the timer is hidden, loading is cleared and focus moves to closeButton.
     * Container turns vertical so the kept answers and the result text stack.
     */
    internal fun setAnswered(answer: TriviaAnswer, points: Double?) {
        markDone(answer, points)
        completed = true
        timerView.visibility = View.GONE
        setIsLoading(false)
        findViewById<LinearLayout>(R.id.user_points).visibility = View.VISIBLE
        findViewById<ImageView?>(R.id.logo_itg)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.container).orientation = LinearLayout.VERTICAL
        findViewById<TextView>(R.id.closeButton).requestFocus()

        // Stops focus from leaving userAreaButton on the leading side after answering.
        if (translation.isRTL) {
            findViewById<Button>(R.id.userAreaButton).nextFocusRightId = R.id.userAreaButton
        } else {
            findViewById<Button>(R.id.userAreaButton).nextFocusLeftId = R.id.userAreaButton
        }

        didAnswerTrivia()
    }

    /**
     * Reads scrollContainer only while scrolling is in use and nothing is answered. After
     * answering, markDone moves the kept views into container, so container is read instead.
     */
    val answerViews: List<ITGTriviaAnswerView>
        get() {
            val container = if (needsScroll && !didAnswer) {
                findViewById<LinearLayout>(R.id.scrollContainer)
            } else {
                findViewById<LinearLayout>(R.id.container)
            }

            return container.children.filterIsInstance<ITGTriviaAnswerView>().toList()
        }

    /**
     * DEFAULT keeps only the chosen and the correct answer views and writes the result text.
     * KIDOODLE marks every answer view and, after MARK_DONE_DELAY, swaps the answer lists for a
     * result panel. points is null when a stored answer is shown.
     */
    @SuppressLint("SetTextI18n")
    internal fun markDone(answerResult: TriviaAnswer, points: Double?) {
        if (designType == DesignType.DEFAULT) {
            val container = if (needsScroll) {
                findViewById<LinearLayout>(R.id.scrollContainer)
            } else {
                findViewById<LinearLayout>(R.id.container)
            }

            // A view is kept when its title equals the chosen answer or the correct answer; every
            // other view is removed. Looping over a copy made by toList allows removal during the
            // loop.
            container.children.filterIsInstance<ITGTriviaAnswerView>().toList().forEach {
                val answer = it.findViewById<TextView?>(R.id.tvTitle)?.text ?: ""
                if (answer == answerResult.answer || answer == answerResult.correctAnswer.answer) {
                    itgEnvironment?.let { env -> it.markDone(answerResult, env) }
                    it.findViewById<Button>(R.id.answerButton).nextFocusLeftId =
                        R.id.answerButton

                    // Drops the weight set in configure, so the kept views no longer stretch
                    // across the row.
                    if (!needsScroll) {
                        val lp = it.layoutParams
                        it.layoutParams = LayoutParams(lp.width, lp.height)
                    }
                } else {
                    container.removeView(it)
                }
            }

            // Moves the kept views out of the scroller into container and shows container, so the
            // result looks the same with or without scrolling.
            if (needsScroll) {
                container.children.toList().forEach {
                    findViewById<LinearLayout>(R.id.scrollContainer).removeView(it)
                    findViewById<LinearLayout>(R.id.container).addView(it)
                }

                findViewById<HorizontalScrollView>(R.id.scroller).visibility = View.GONE
                findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
            }

            findViewById<TextView>(R.id.tvResult).apply {
                // When tvResult is a child of container, removing and re-adding it places it after
                // the kept answers.
                if (parent == this@ITGTriviaView.findViewById<LinearLayout>(R.id.container)) {
                    this@ITGTriviaView.findViewById<LinearLayout>(R.id.container).removeView(this)
                    this@ITGTriviaView.findViewById<LinearLayout>(R.id.container).addView(this)
                }

                if (answerResult.isCorrect) {
                    // One answer only: the first correct text alone. With points: the correct
                    // text, a newline, then the points text and its suffix, with the points text
                    // colored. Without points: the simple correct text.
                    val onlyAnswer = trivia?.question?.answers?.size == 1

                    if (onlyAnswer) {
                        text = translation.translate(Translation.TRIVIA_CORRECT1)
                    } else if (points != null) {
                        // Example: 1234.56 formats as 1,234.6, and 5.0 as 5.
                        val format = DecimalFormat("#,##0.#")
                        val pointString = format.format(points)
                        val correctText = translation.translate(Translation.TRIVIA_CORRECT1)
                        val pointsInText = translation.translate(Translation.TRIVIA_CORRECT3)
                        val pointText = translation.translate(
                            Translation.TRIVIA_CORRECT,
                            mapOf(TranslationKey.POINTS to pointString)
                        )
                        val fullText = "$correctText\n$pointText $pointsInText"

                        val pointText2 = SpannableString(fullText)
                        // The color span covers the first place pointText occurs in fullText.
                        val startIndex =
                            pointText2.indexOf(pointText)
                        pointText2.setSpan(
                            ForegroundColorSpan(ContextCompat.getColor(context, R.color.pointsColor)),
                            startIndex,
                            startIndex + pointText.length,
                            0
                        )
                        text = pointText2
                    } else {
                        text = translation.translate(Translation.TRIVIA_CORRECT_SIMPLE)
                    }
                } else {
                    text = "${translation.translate(Translation.TRIVIA_WRONG)}\n${translation.translate(Translation.TRIVIA_WRONG2)}"
                }

                visibility = View.VISIBLE
            }
        } else if (designType == DesignType.KIDOODLE) {
            deInitArrows()

            val container = if (needsScroll) {
                findViewById<LinearLayout>(R.id.scrollContainer)
            } else {
                findViewById<LinearLayout>(R.id.container)
            }

            container.children.filterIsInstance<ITGTriviaAnswerView>().toList().forEach {
                    itgEnvironment?.let { itg -> it.markDone(answerResult, itg) }
                }

            // Uses the same delay for every KIDOODLE result, correct or wrong.
            postDelayed({
                findViewById<LinearLayout>(R.id.container).isVisible = false
                findViewById<HorizontalScrollView>(R.id.scroller).isVisible = false

                setupAnswers(answerResult)

                if (answerResult.isCorrect) {
                    findViewById<LinearLayout>(R.id.llCorrectResult).isVisible = true
                    findViewById<LinearLayout>(R.id.llWrongResult).isVisible = false
                    // Points are cut to a whole number, so 12.7 shows +12; null points leave the
                    // badge empty.
                    findViewById<TextView>(R.id.pointsBadgeLabel).text = points?.let { "+" + it.toInt() } ?: ""
                } else {
                    findViewById<LinearLayout>(R.id.llCorrectResult).isVisible = false
                    findViewById<LinearLayout>(R.id.llWrongResult).isVisible = true
                }
            }, MARK_DONE_DELAY)
        }
    }

    /**
     * Fills the KIDOODLE result panel. The chosen answer's icon and title go in the wrong slot,
     * which is visible only when the answer is incorrect. The correct answer's icon and title
     * always fill the correct slot. Each icon is hidden when its answer has no image.
     */
    private fun setupAnswers(answerResult: TriviaAnswer) {
        if (designType == DesignType.KIDOODLE) {
            findViewById<LinearLayout?>(R.id.llAnswers)?.isVisible = true
            findViewById<LinearLayout?>(R.id.llWrongAnswer)?.isVisible = !answerResult.isCorrect

            // Finds the answer the user picked by matching its text; if none matches, the wrong
            // slot keeps its earlier content.
            val wrongAnswer = trivia?.question?.answers?.find { it.answer == answerResult.answer }

            wrongAnswer?.let { question ->
                // Clear the old icon before loading the new one
                findViewById<ImageView?>(R.id.ivIconWrong)?.setImageDrawable(null)
                findViewById<ImageView?>(R.id.ivIconWrong)?.isVisible = question.image.isNullOrEmpty().not()
                question.image?.let { Picasso.get().load(itgEnvironment?.prepareImageUrl(it)).into(findViewById<ImageView>(R.id.ivIconWrong)) }
                findViewById<TextView?>(R.id.tvTitleWrong)?.text = question.answer
            }

            findViewById<ImageView?>(R.id.ivIconCorrect)?.isVisible = answerResult.correctAnswer.image.isNullOrEmpty().not()

            // Clear the old icon before loading the new one
            findViewById<ImageView>(R.id.ivIconCorrect).setImageDrawable(null)
            answerResult.correctAnswer.image?.let { image ->
                Picasso.get().load(itgEnvironment?.prepareImageUrl(image)).into(findViewById<ImageView>(R.id.ivIconCorrect))
            }
            findViewById<TextView?>(R.id.tvTitleCorrect)?.text = answerResult.correctAnswer.answer
        }
    }

    /**
     * Error end state. Sets completed so the countdown will not close the view, hides the question
     * and the flip promotion, shows the error container and focuses closeButton. repeatedAnswer is
     * only passed on to the hook.
     */
    internal fun showError(repeatedAnswer: Boolean) {
        completed = true
        findViewById<ImageView?>(R.id.logo_itg)?.visibility = View.GONE
        setIsLoading(false)
        findViewById<ImageView?>(R.id.errorIcon)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.closeButton).requestFocus()
        findViewById<LinearLayout?>(R.id.flipContainer)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.questionContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.errorContainer).visibility = View.VISIBLE
        didShowError(repeatedAnswer)
    }

    /**
     * Subclass hooks, called at the end of setAnswered, showError and configure.
     */
    open fun didAnswerTrivia() {}

    open fun didShowError(repeatedAnswer: Boolean) {}

    open fun didLoadView() {}

    /**
     * Created by startTimer; cancelled and cleared by close.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Safe to call more than once: each call cancels the timer, but the listener is called only
     * while isClosing is false.
     */
    fun close(fromButton: Boolean) {
        countDownTimer?.cancel()
        countDownTimer = null

        if (!isClosing) {
            listener?.closeInteractionPrepare(this, fromButton)
        }
    }

    override fun startFocus() {
        getInitialFocusView().requestFocus()
    }

    /**
     * The view to focus first depends on whether an answer exists.
     */
    override fun getInitialFocusView(): View {
        return initialFocusView(didAnswer)
    }

    /**
     * Before answering, focus starts on the first answer, or on closeButton when there are no
     * answers.
     */
    open fun initialFocusView(didAnswer: Boolean): View {
        return if (didAnswer) {
            findViewById<TextView>(R.id.closeButton)
        } else {
            answerViews.firstOrNull() ?: findViewById(R.id.closeButton)
        }
    }

    /**
     * maxTime keeps the starting value for the frame calculation while time counts down. The timer
     * ticks once a second, and onFinish sets time to 0 however many ticks ran.
     */
    private fun startTimer() {
        val maxTime = time
        displayTime(time)

        countDownTimer = object : CountDownTimer(time.toLong() * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                time -= 1
                displayTime(maxTime)
            }

            override fun onFinish() {
                time = 0
                displayTime(maxTime)

                // Closes on expiry only when nothing was answered or completed, and reports it as
                // not coming from the button.
                if (!completed && !didAnswer) {
                    close(fromButton = false)
                }
            }
        }.apply { start() }
    }

    /**
     * With frames, the index is elapsed * frames / maxTime, capped at the last frame. Example:
     * maxTime 30, time 20 and 10 frames give 10 * 10 / 30 = 3. At time 0 the result is 10, which
     * is capped to 9.
     */
    internal fun displayTime(maxTime: Int) {
        if(timerSlices.isNotEmpty()) {
            findViewById<TextView?>(R.id.timerText)?.visibility = View.GONE
            findViewById<TextView?>(R.id.timerText2)?.visibility = View.GONE
            val index = (maxTime - time) * timerSlices.size / maxTime
            findViewById<ImageView?>(R.id.ivTimer)?.setImageBitmap(timerSlices.getOrNull(index.coerceAtMost(timerSlices.size - 1)))
        } else {
            // Example: 45 shows 45 with the seconds label; 75 shows the minutes text for 1 and the
            // seconds text for 15.
            val minutes = time / 60
            val seconds = time % 60

            if (minutes == 0) {
                findViewById<TextView>(R.id.timerText).text = seconds.toString()
                findViewById<TextView>(R.id.timerText2).text = translation.translate(Translation.GENERAL_SECONDS)
            } else {
                findViewById<TextView>(R.id.timerText).text = translation.translate(Translation.GENERAL_MINUTES_COMP,
                    mapOf(TranslationKey.NUMBER to minutes.toString()))
                findViewById<TextView>(R.id.timerText2).text = translation.translate(Translation.GENERAL_SECONDS_COMP,
                    mapOf(TranslationKey.NUMBER to seconds.toString()))
            }
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    /**
     * Reports a fixed type label, the question text and the sponsor name; the last two are null
     * before configure or when there is no promotion.
     */
    override fun getAnalyticsInfo(): AnalyticsInfo? {
        return AnalyticsInfo(
            "Quiz",
            trivia?.question?.question,
            trivia?.question?.promotion?.sponsor?.name
        )
    }

    /**
     * Example: 1500 credits show 1,500, and 2.25 shows 2.2 because DecimalFormat rounds half-even
     * by default.
     */
    override fun updatePoints(info: ITGPointsInfo) {
        val numberFormatter = DecimalFormat("#,##0.#")
        val creditsString = numberFormatter.format(info.creditPoints)
        val exString = numberFormatter.format(info.exPoints)

        findViewById<TextView?>(R.id.tvCredits)?.text = creditsString
        findViewById<TextView?>(R.id.tvExPoints)?.text = exString
        findViewById<TextView?>(R.id.tvLevel)?.text = info.level.toString()
    }

    /**
     * Falls back to an empty string before configure.
     */
    override fun getID(): String {
        return trivia?.question?.id ?: ""
    }

    /**
     * Waits promotion.delay milliseconds on a java.util.Timer thread, then switches to the UI
     * thread. Nothing is shown when there is no promotion or the context is not an Activity.
     */
    private fun showPromotionIfNeeded(trivia: Trivia) {
        val promotion = trivia.question.promotion ?: return

        Timer("delay", false).schedule(object : TimerTask() {
            override fun run() {
                (context as? Activity)?.runOnUiThread { showPromotion(promotion) }
            }
        }, promotion.delay)
    }

    /**
     * Builds the promotion view ahead of time. DISPLAY is inserted first in mainContainer and
     * stays GONE until showPromotion animates it. FLIP is inserted first in the optional
     * flipContainer.
     */
    private fun preparePromotion(promotion: Promotion?, resourceBaseURL: String) {
        promotion ?: return

        if (promotion.promotionType == PromotionType.DISPLAY) {
            PromotionView(context).apply {
                configure(promotion, resourceBaseURL)
                visibility = GONE
                this@ITGTriviaView.findViewById<LinearLayout>(R.id.mainContainer).addView(this, 0)
                this@ITGTriviaView.setPromotionView(this)
            }
        } else if (promotion.promotionType == PromotionType.FLIP) {
            PromotionFlipView(context).apply {
                configure(promotion, resourceBaseURL)
                this@ITGTriviaView.findViewById<LinearLayout?>(R.id.flipContainer)?.addView(this, 0)
                this@ITGTriviaView.promotionFlipView = this
            }
        }
    }

    /**
     * DISPLAY animates the prepared view. FLIP does nothing without a prepared flip view.
     * Otherwise it reveals flipContainer with a fade-in and animates the flip view. On Android O
     * and later it also makes the answer buttons in container, and the scroller, unfocusable.
     */
    internal fun showPromotion(promotion: Promotion?) {
        promotion ?: return

        if (promotion.promotionType == PromotionType.DISPLAY) {
            Log.d(this::class.java.simpleName, "showPromotion $promotion")
            getPromotionView()?.adjustAndAnimateIn()
        } else if (promotion.promotionType == PromotionType.FLIP) {
            promotionFlipView ?: return

            findViewById<LinearLayout?>(R.id.flipContainer)?.visibility = View.VISIBLE

            AnimationUtils.loadAnimation(context, R.anim.fade_in).let { fadeInAnimation ->
                findViewById<LinearLayout?>(R.id.flipContainer)?.animation = fadeInAnimation
                findViewById<LinearLayout?>(R.id.flipContainer)?.startAnimation(fadeInAnimation)
            }

            promotionFlipView?.adjustAndAnimateIn()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                findViewById<LinearLayout>(R.id.container).children.filterIsInstance<ITGTriviaAnswerView>().forEach {
                    it.findViewById<Button>(R.id.answerButton).focusable = View.NOT_FOCUSABLE
                }

                findViewById<HorizontalScrollView>(R.id.scroller).focusable = View.NOT_FOCUSABLE
            }
        }
    }

    /**
     * Collects the themed text views from either layout, with listOfNotNull dropping the missing
     * ones, and passes them to the design branch. Without design info, the layout defaults stay.
     */
    private fun applyDesign(info: DesignInfo?, itgEnvironment: ITGEnvironment, font: Font?, imageSize: ImageSize) {
        info ?: return

        val textViews = listOfNotNull(
            findViewById<TextView>(R.id.tvQuestion),
            findViewById<TextView>(R.id.tvResult),
            findViewById<TextView>(R.id.closeButton),
            findViewById<Button>(R.id.userAreaButton),
            findViewById<TextView>(R.id.timerText),
            findViewById<TextView>(R.id.timerText2),
            findViewById<TextView>(R.id.tvLevelLabel),
            findViewById<TextView>(R.id.tvCreditsLabel),
            findViewById<TextView>(R.id.tvLevel),
            findViewById<TextView>(R.id.tvCredits),
            findViewById<TextView>(R.id.itg_bottom_btn_center),
            findViewById<TextView>(R.id.tvExPoints),
            findViewById<Button>(R.id.menuButton),
            findViewById<TextView>(R.id.tvCorrectMsg1),
            findViewById<TextView>(R.id.tvCorrectMsg2),
            findViewById<TextView>(R.id.tvWrongMsg1),
            findViewById<TextView>(R.id.tvWrongMsg2)
        )

        if (designType == DesignType.DEFAULT) {
            applyDefaultDesign(info, font, itgEnvironment, textViews)
        } else {
            applyKidoodleDesign(info, font, itgEnvironment, textViews, imageSize)
        }
    }

    /**
     * Picks the background this way: non-TV in portrait with a portrait image uses that image.
     * Other non-TV cases use the landscape image if set, otherwise backgroundImage. TV always uses
     * backgroundImage. Example: a phone in landscape with only backgroundImage set loads
     * backgroundImage.
     */
    private fun applyDefaultDesign(
        info: DesignInfo,
        font: Font?,
        itgEnvironment: ITGEnvironment,
        textViews: List<TextView>
    ) {
        val isTV = context.isTV()
        orientatedBackground =
            if (!isTV) (!info.backgroundImageMobilePortrait.isNullOrBlank() && !info.backgroundImageMobileLandscape.isNullOrBlank()) else false

        //
        // Background
        //
        val backgroundPath = if (!isTV && context.isPortrait() && !info.backgroundImageMobilePortrait.isNullOrBlank())
            info.backgroundImageMobilePortrait
        else if (!isTV) info.backgroundImageMobileLandscape?.takeIf { it.isNotBlank() } ?: info.backgroundImage
        else info.backgroundImage

        if (!backgroundPath.isNullOrBlank()) {

            // Black shows while the image loads; the loaded bitmap replaces it on the UI thread.
            findViewById<LinearLayout>(R.id.activityContainer).background = null
            findViewById<LinearLayout>(R.id.activityContainer).setBackgroundColor(Color.parseColor("#000000"))

            val url = itgEnvironment.prepareImageUrl(backgroundPath)

            backgroundTarget = object : Target {
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    (context as? Activity)?.runOnUiThread {
                        if (bitmap != null) {
                            findViewById<LinearLayout>(R.id.activityContainer).background =
                                BitmapDrawable(resources, bitmap.flipIfNeeded())
                        }
                        backgroundTarget = null
                    }
                }
            }

            Picasso.get().load(url).into(backgroundTarget!!)
        }

        //
        // Logo
        //
        if (!info.logoImage.isNullOrBlank() && findViewById<ImageView?>(R.id.logo_itg) != null) {
            val url = itgEnvironment.prepareImageUrl(info.logoImage)
            Picasso.get().load(url).into(findViewById<ImageView?>(R.id.logo_itg))
        }

        //
        // Text color
        //
        if (!info.character?.textColor.isNullOrBlank()) {
            // Color.parseColor throws IllegalArgumentException on an unknown format, and the same
            // holds for the other color strings here.
            val color = Color.parseColor(info.character!!.textColor)
            textViews.forEach { it.setTextColor(color) }
        }

        //
        // Progressbar color
        //
        if (!info.defaultButton?.backgroundColor.isNullOrBlank()) {
            val color = Color.parseColor(info.defaultButton!!.backgroundColor)
            findViewById<ProgressBar?>(R.id.loadingIndicator)?.indeterminateTintList = ColorStateList.valueOf(color)
        }

        //
        // Font assignment
        //
        RemoteFontManager.applyFont(
            textViews,
            this,
            info.character?.fontFamily,
            font,
            itgEnvironment.resourceBaseURL,
            false
        )

        //
        // Button gradients
        //
        if (!info.defaultButton?.backgroundColor.isNullOrBlank()) {
            // Replaces the yellow gradient set earlier by setLayoutDirection.
            val color = Color.parseColor(info.defaultButton!!.backgroundColor)
            arrayListOf<View>(
                findViewById(R.id.userAreaButton),
                findViewById(R.id.menuButton),
                findViewById(R.id.closeButton)
            ).forEach { it.setGradient(color, false, Translation.isRTL, context) }
        }
    }

    /**
     * KIDOODLE styling is driven by mainSlip, in this order: borders, section widths, section
     * content, timer, image size, arrow tint.
     */
    private fun applyKidoodleDesign(
        info: DesignInfo,
        font: Font?,
        itgEnvironment: ITGEnvironment,
        textViews: List<TextView>,
        imageSize: ImageSize,
    ) {
        // showBorder defaults to false when any level of the settings is missing.
        setupBorders(showBorder = info.mainSlip?.generalSettings?.showBorder ?: false, generalSettings = info.mainSlip?.generalSettings)
        updateViewWeights(info)
        info.mainSlip?.let { setupSections(it, itgEnvironment) }
        info.mainSlip?.timerSettings?.let { KidoodleSlipExtensions.setupTimer(this, it, info.mainSlip!!.generalSettings?.showBorder ?: false, itgEnvironment) }
        setupImageSizeMode(imageSize)
        findViewById<FrameLayout?>(R.id.flArrowContainer)?.let { ViewUtils.setBackgroundTintHexColor(it, info.mainSlip?.answerSettings?.buttonColor) }
    }

    private fun setupSections(
        mainSlip: MainSlip,
        itgEnvironment: ITGEnvironment
    ) {
        // Each section shows unless its flag is explicitly false, and hidden sections are not
        // styled.
        val showLogoSection = mainSlip.generalSettings?.logoSettingsShow ?: true
        val showQuestion = mainSlip.generalSettings?.questionSettingsShow ?: true
        val showAnswers = mainSlip.generalSettings?.answerSettingsShow ?: true
        val showTimer = mainSlip.generalSettings?.timerSettingsShow ?: true

        val flLogoSection = findViewById<FrameLayout>(R.id.flLogoSection)
        flLogoSection.isVisible = showLogoSection

        val flQuestionSection = findViewById<FrameLayout>(R.id.flQuestionSection)
        flQuestionSection.isVisible = showQuestion

        val flAnswersSection = findViewById<FrameLayout>(R.id.flAnswerSection)
        flAnswersSection.isVisible = showAnswers

        val flTimerSection = findViewById<FrameLayout>(R.id.flTimerSection)
        flTimerSection.isVisible = showTimer

        if (showLogoSection && mainSlip.logoSettings != null) setupLogoSection(mainSlip.logoSettings!!, itgEnvironment)
        if (showQuestion && mainSlip.questionSetings != null) setupQuestionSection(mainSlip.questionSetings!!, itgEnvironment)
        if (showAnswers && mainSlip.answerSettings != null) setupAnswerSection(mainSlip.answerSettings!!, itgEnvironment)
    }

    /**
     * Background rule: an explicit false for showBackgroundImage uses the color. Otherwise an
     * image is set only when one is given, so a null flag with no image leaves the background as
     * it was.
     */
    private fun setupLogoSection(
        logoSettings: LogoSettings,
        itgEnvironment: ITGEnvironment
    ) {
        // Setup background
        if (logoSettings.showBackgroundImage == false)
            findViewById<LinearLayout>(R.id.ll_logo_container).let {
                ViewUtils.setBackgroundHexColor(
                    it,
                    logoSettings.backgroundColor
                )
            }
        else if (!logoSettings.backgroundImage.isNullOrEmpty())
            findViewById<LinearLayout>(R.id.ll_logo_container).let {
                ImageUtils.setBackgroundImage(
                    it,
                    logoSettings.backgroundImage,
                    itgEnvironment
                )
            }

        // Setup logo image
        if (!logoSettings.logoImage.isNullOrBlank() && findViewById<ImageView?>(R.id.logo_itg) != null) {
            val url = itgEnvironment.prepareImageUrl(logoSettings.logoImage)
            // Clear the old logo before loading the new one
            findViewById<ImageView?>(R.id.logo_itg)?.setImageDrawable(null)
            Picasso.get().load(url).into(findViewById<ImageView?>(R.id.logo_itg))
        }
    }

    /**
     * Uses the same background rule as the logo section, then applies the question text color.
     */
    private fun setupQuestionSection(
        questionSettings: QuestionSettings,
        itgEnvironment: ITGEnvironment
    ) {
        // Setup background
        if (questionSettings.showBackgroundImage == false)
            findViewById<TextView>(R.id.tvQuestion).let {
                ViewUtils.setBackgroundHexColor(
                    it,
                    questionSettings.backgroundColor
                )
            }
        else if (!questionSettings.backgroundImage.isNullOrEmpty())
            findViewById<TextView>(R.id.tvQuestion).let {
                ImageUtils.setBackgroundImage(
                    it,
                    questionSettings.backgroundImage,
                    itgEnvironment
                )
            }

        // Setup text color
        findViewById<TextView>(R.id.tvQuestion).let {
            TextViewUtils.setTextHexColor(
                it,
                questionSettings.textColor
            )
        }
    }

    /**
     * Uses the same background rule as the logo section, applied to the answer background frame.
     */
    private fun setupAnswerSection(
        answerSettings: AnswerSettings,
        itgEnvironment: ITGEnvironment
    ) {
        // Setup background
        if (answerSettings.showBackgroundImage == false)
            findViewById<FrameLayout>(R.id.flAnswerBackground).let {
                ViewUtils.setBackgroundHexColor(
                    it,
                    answerSettings.backgroundColor
                )
            }
        else if (!answerSettings.backgroundImage.isNullOrEmpty())
            findViewById<FrameLayout>(R.id.flAnswerBackground).let {
                ImageUtils.setBackgroundImage(
                    it,
                    answerSettings.backgroundImage,
                    itgEnvironment
                )
            }
    }

    /**
     * With showBorder, the section backgrounds take the border color (default #262626) and the
     * content is inset by 4dp, so a strip of background stays visible around it. Without it, the
     * backgrounds are transparent and the insets are 0.
     */
    private fun setupBorders(showBorder: Boolean, generalSettings: GeneralSettings?) {
        val backgroundColor = if (showBorder) {
            val borderColor = generalSettings?.borderColor ?: "#262626"
            Color.parseColor(borderColor)
        } else
            Color.TRANSPARENT

        val margin = if (showBorder) dpToPixel(4, context) else 0

        findViewById<FrameLayout?>(R.id.flLogoSection)?.setBackgroundColor(backgroundColor)
        findViewById<FrameLayout?>(R.id.flQuestionSection)?.setBackgroundColor(backgroundColor)
        findViewById<FrameLayout?>(R.id.flAnswerSectionBackground)?.setBackgroundColor(backgroundColor)
        findViewById<FrameLayout?>(R.id.flTimerSection)?.setBackgroundColor(backgroundColor)

        // Apply margins for section borders
        findViewById<LinearLayout>(R.id.ll_logo_container).updateLayoutParams<MarginLayoutParams> {
            topMargin = margin
            bottomMargin = margin
        }
        findViewById<TextView>(R.id.tvQuestion).updateLayoutParams<MarginLayoutParams> {
            topMargin = margin
            bottomMargin = margin
        }

        // Apply margins and padding for section borders
        findViewById<TextView>(R.id.tvQuestion).updateLayoutParams<MarginLayoutParams> {
            topMargin = margin
            bottomMargin = margin
        }
        findViewById<FrameLayout?>(R.id.flAnswerLayout)?.updatePadding(
            top = margin,
            bottom = margin
        )
        findViewById<FrameLayout?>(R.id.flTimerSection)?.updatePadding(
            top = margin,
            bottom = margin
        )
        // The extra side inset goes on the answer layout's leading edge: right in RTL, left
        // otherwise.
        if (Translation.isRTL)
            findViewById<FrameLayout?>(R.id.flAnswerLayout)?.updatePadding(right = margin)
        else
            findViewById<FrameLayout?>(R.id.flAnswerLayout)?.updatePadding(left = margin)

        // Apply margins for holes
        val viewsToApplyMargin = listOfNotNull(
            findViewById<TextView?>(R.id.tvQuestion),
            findViewById<View?>(R.id.llExtraContainer),
            findViewById<LinearLayout?>(R.id.ll_logo_container),
        )

        // marginStart follows the layout direction, so this works for RTL too.
        viewsToApplyMargin.forEach { view ->
            view.updateLayoutParams<MarginLayoutParams> {
                marginStart = margin
            }
        }
    }

    /**
     * Uses the width percents as LinearLayout weights. Each value passes through toInt, so the
     * weight set is a whole number. Sections without a percent keep their layout weight.
     */
    private fun updateViewWeights(
        info: DesignInfo
    ) {
        info.mainSlip?.generalSettings?.logoSettingsWidthPercent?.let { weight ->
            findViewById<FrameLayout?>(R.id.flLogoSection)?.updateLayoutParams<LayoutParams> {
                this.weight = weight.toInt().toFloat()
            }
        }

        info.mainSlip?.generalSettings?.questionSettingsWidthPercent?.let { weight ->
            findViewById<FrameLayout?>(R.id.flQuestionSection)?.updateLayoutParams<LayoutParams> {
                this.weight = weight.toInt().toFloat()
            }
        }

        info.mainSlip?.generalSettings?.answerSettingsWidthPercent?.let { weight ->
            findViewById<FrameLayout?>(R.id.flAnswerSection)?.updateLayoutParams<LayoutParams> {
                this.weight = weight.toInt().toFloat()
            }
        }

        info.mainSlip?.generalSettings?.timerSettingsWidthPercent?.let { weight ->
            findViewById<FrameLayout?>(R.id.flTimerSection)?.updateLayoutParams<LayoutParams> {
                this.weight = weight.toInt().toFloat()
            }
        }

        findViewById<FrameLayout>(R.id.flLogoSection)?.requestLayout()
        findViewById<FrameLayout>(R.id.flTimerSection)?.requestLayout()
        findViewById<FrameLayout>(R.id.flAnswerSection)?.requestLayout()
        findViewById<FrameLayout>(R.id.flQuestionSection)?.requestLayout()
    }

    /**
     * While loading, shows the spinner and dims the answers and the result to half opacity; false
     * restores full opacity.
     */
    internal fun setIsLoading(isLoading: Boolean) {
        findViewById<ProgressBar?>(R.id.loadingIndicator)?.isVisible = isLoading

        listOfNotNull(
            findViewById<LinearLayout?>(R.id.container),
            findViewById<HorizontalScrollView?>(R.id.scroller),
            findViewById<TextView?>(R.id.tvResult)
        ).forEach {
            it.alpha = if (isLoading) LOADING_ALPHA else NORMAL_ALPHA
        }
    }

    /**
     * Resets the arrow, then checks again after 100 ms, once layout has had a chance to measure
     * the scroller. The last answer's end margin is set to match, and the arrow image is turned
     * toward the forward side: 90 degrees in LTR, -90 in RTL.
     */
    private fun initArrows() {
        deInitArrows()

        postDelayed({
            // The arrow is shown only while the answer list can still scroll forward
            val arrowEnabled = findViewById<HorizontalScrollView>(R.id.scroller).isVisible &&
                findViewById<HorizontalScrollView>(R.id.scroller)
                    .canScrollHorizontally(if (Translation.isRTL) -1 else 1)

            setupLastItemMargin(arrowEnabled)
            flArrow.isVisible = arrowEnabled
            findViewById<ImageView?>(R.id.ivArrow)?.rotation = if (translation.isRTL) -90f else 90f
        }, 100)
    }

    private fun deInitArrows() {
        flArrow.isVisible = false
        setupLastItemMargin(false)
    }

    /**
     * Only the last child of scrollContainer changes; its end margin comes from one of two
     * dimensions, depending on whether the arrow is shown.
     */
    private fun setupLastItemMargin(enabled: Boolean) {
        findViewById<LinearLayout>(R.id.scrollContainer)
            .children
            .lastOrNull()
            ?.updateLayoutParams<MarginLayoutParams> {
                marginEnd = resources.getDimensionPixelSize(
                    if (enabled) R.dimen.slip_content_margin_end_arrow_enabled
                    else R.dimen.slip_content_margin_end_arrow_disabled
                )
            }
    }

    /**
     * KIDOODLE only: grows activityContainer to the lifted height and moves the answer background,
     * timer and arrow down by the lift dimensions.
     */
    private fun enableTopLift() {
        if (designType == DesignType.KIDOODLE) {
            findViewById<LinearLayout>(R.id.activityContainer).updateLayoutParams {
                height = resources.getDimensionPixelSize(R.dimen.slip_tv_lifted_height)
            }

            val margin = resources.getDimensionPixelOffset(R.dimen.slip_tv_lift_top)

            listOfNotNull(
                findViewById<FrameLayout?>(R.id.flAnswerBackground),
                findViewById<FrameLayout?>(R.id.flTimerSection)
            ).forEach { view ->
                view.updateLayoutParams<MarginLayoutParams> {
                    topMargin = margin
                }
            }

            flArrow.updateLayoutParams<MarginLayoutParams> {
                topMargin = resources.getDimensionPixelSize(R.dimen.slip_tv_content_lift_top)
            }

            findViewById<ConstraintLayout>(R.id.clAnswerLayout).updateLayoutParams<MarginLayoutParams> {
                topMargin = 0
            }
        }
    }

    /**
     * Reverses enableTopLift: base height and zero top margins.
     */
    private fun disableTopLift() {
        if (designType == DesignType.KIDOODLE) {
            findViewById<LinearLayout>(R.id.activityContainer).updateLayoutParams {
                height = resources.getDimensionPixelSize(R.dimen.slip_tv_base_height)
            }

            listOfNotNull(
                findViewById<FrameLayout?>(R.id.flAnswerBackground),
                findViewById<FrameLayout?>(R.id.flTimerSection)
            ).forEach { view ->
                view.updateLayoutParams<MarginLayoutParams> {
                    topMargin = 0
                }
            }

            flArrow.updateLayoutParams<MarginLayoutParams> {
                topMargin = 0
            }

            findViewById<ConstraintLayout>(R.id.clAnswerLayout).updateLayoutParams<MarginLayoutParams> {
                topMargin = 0
            }
        }
    }

    /**
     * LARGE lifts the slip and uses the large start margin. MIDDLE and SMALL use no lift and their
     * own margins. Any other ImageSize only gets the lift removed.
     */
    private fun setupImageSizeMode(imageSize: ImageSize) {
        if (imageSize == ImageSize.LARGE) {
            enableTopLift()
        } else {
            disableTopLift()
        }

        when(imageSize) {
            ImageSize.LARGE -> setupImageSizeMode(
                R.dimen.slip_tv_lift_top,
                R.dimen.slip_content_large_start_margin
            )
            ImageSize.MIDDLE -> setupImageSizeMode(
                R.dimen.slip_tv_no_lift_top,
                R.dimen.slip_content_middle_start_margin
            )
            ImageSize.SMALL -> setupImageSizeMode(
                R.dimen.slip_tv_no_lift_top,
                R.dimen.slip_content_small_start_margin
            )
            else -> { /*Intentionally left empty*/}
        }
    }

    /**
     * Puts the same top margin on llAnswers and on both result panels, so the answers and the
     * result that replaces them line up.
     */
    private fun setupImageSizeMode(
        @DimenRes imageMarginTop: Int,
        @DimenRes imageStartMargin: Int
    ) {
        findViewById<LinearLayout>(R.id.llAnswers).updateLayoutParams<MarginLayoutParams> {
            marginStart = resources.getDimensionPixelSize(imageStartMargin)
            topMargin = resources.getDimensionPixelSize(imageMarginTop)
        }
        // Apply the same top margin to the Correct/Wrong result containers
        listOfNotNull(
            findViewById<LinearLayout?>(R.id.llCorrectResult),
            findViewById<LinearLayout?>(R.id.llWrongResult)
        ).forEach {
            it.updateLayoutParams<MarginLayoutParams> {
                topMargin = resources.getDimensionPixelSize(imageMarginTop)
            }
        }
    }

    /**
     * Returns the orientation recorded at construction.
     */
    override fun isPortrait(): Boolean {
        return loadedPortrait
    }
}
