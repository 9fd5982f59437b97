/*
 * Shows a timed trivia question as answer buttons, sends the chosen answer to a listener, then
 * shows the outcome, the user's points and an optional sponsor promotion. configure is the entry
 * point: it fills the question, builds one answer view per answer, and then either starts the
 * countdown or shows an earlier answer. It also applies the remote design and prepares the
 * promotion. didGetAnswerResult and showError later switch the view to its result or error state.
 * The flags didAnswer, completed and isClosing are shared by the click handlers, the countdown and
 * close so that a second tap, a late timeout or a repeated close does nothing.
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.AnswerTriviaResponseData
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.network.Promotion
import com.valnolio.inthegametv.network.PromotionType
import com.valnolio.inthegametv.network.Trivia
import com.valnolio.inthegametv.network.TriviaAnswer
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.flipIfNeeded
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.setGradient
import kotlinx.android.synthetic.main.view_trivia.view.*
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

/**
 * With the (context, false) constructor the default view_trivia layout is inflated at once; the
 * other constructors inflate nothing, so a caller or subclass must supply the layout before
 * configure touches the synthetic views.
 */
open class ITGTriviaView : LifecycleAwareLinearLayout, ITGInteraction {

    /**
     * Alpha values that setIsLoading puts on the answer area while a submitted answer waits for
     * its onCompleted callback.
     */
    companion object {
        private const val NORMAL_ALPHA = 1f
        private const val LOADING_ALPHA = 0.5f
    }

    /**
     * didSelectTriviaAnswer receives a completion lambda, which this view uses to clear the
     * loading state; closeInteractionPrepare is asked to close the view, with fromButton passed
     * through from close.
     */
    interface TriviaAnswerListener {
        fun didSelectTriviaAnswer(answer: String, triviaID: String, onCompleted: () -> Unit)
        fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean)
    }

    internal var listener: TriviaAnswerListener? = null

    /**
     * True once an answer is tapped or when configure receives a trivia that already has an
     * answer; it blocks further taps and stops the timeout from closing the view.
     */
    internal var didAnswer: Boolean = false
    /**
     * Set once a result or an error is shown, so the countdown's onFinish does not close the view
     * afterwards.
     */
    internal var completed: Boolean = false
    /**
     * Set by setIsClosing so close cancels the timer but does not ask the listener to close a
     * second time.
     */
    internal var isClosing = false

    /**
     * Remaining seconds: configure overwrites it, each timer tick lowers it by one, and
     * displayTime renders it.
     */
    internal var time: Int = 30
    internal var countDownTimer: CountDownTimer? = null

    internal var trivia: Trivia? = null

    /**
     * True when there are more than three answers; the answers then sit in scrollContainer inside
     * scroller instead of in the horizontal container.
     */
    internal var needsScroll = false
    override var promotionView: PromotionView? = null
    internal var promotionFlipView: PromotionFlipView? = null
    internal var isCustom = true

    override val slipViewHeight: Int
        get() = activityContainer.height

    override var translation = Translation(context)

    private var backgroundTarget: Target? = null
    private var orientatedBackground = false
    override val isPortrait: Boolean
        get() = this.loadedPortrait

    private var loadedPortrait = isPortrait(context)  // Set once at construction — stable across orientation change

    constructor(context: Context?) : super(context)

    constructor(context: Context?, custom: Boolean) : super(context) {
        if (!custom) {
            loadLayout()
            isCustom = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_trivia, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    internal fun configure(trivia: Trivia, time: Int, pointsInfo: ITGPointsInfo, resourceBaseURL: String, designInfo: DesignInfo?, font: Font?) {
        // didAnswer is read when the button is clicked, so closing before answering reports
        // fromButton = true and closing after answering reports false.
        closeButton.setOnClickListener { close(!didAnswer) }

        updateTranslations()

        setLayoutDirection()

        tag = System.currentTimeMillis()

        this.time = time
        this.trivia = trivia
        // Color.parseColor throws IllegalArgumentException on an unparseable color string, so a
        // malformed design color fails configure here.
        designInfo?.defaultButton?.backgroundColor?.let {
            flDeliminator?.backgroundTintList = ColorStateList.valueOf(Color.parseColor(it))
            flDeliminatorEnd?.backgroundTintList = ColorStateList.valueOf(Color.parseColor(it))
        }

        tvQuestion.text = trivia.question.question
        didAnswer = trivia.answer != null

        // For example, four answers give needsScroll = true and use the scroller, while three
        // answers share the single row.
        needsScroll = trivia.question.answers.size > 3

        if (needsScroll) {
            container.visibility = View.GONE
            scroller.visibility = View.VISIBLE
        }

        for (answer in trivia.question.answers) {
            val answerView = createAnswerView()
            answerView.configure(answer, trivia.answer, resourceBaseURL, designInfo, font)

            // The first tap hides the timer, shows the points bar, dims the answers and hands the
            // answer to the listener. The listener's completion only clears the loading state; the
            // result itself arrives through didGetAnswerResult. The countdown keeps running, but
            // onFinish ignores it because didAnswer is set.
            answerView.findViewById<Button>(R.id.answerButton).setOnClickListener {
                if (didAnswer) return@setOnClickListener
                didAnswer = true

                timerView.visibility = View.GONE
                user_points.visibility = View.VISIBLE
                setIsLoading(true)
                logo_itg?.visibility = View.GONE
                listener?.didSelectTriviaAnswer(answer.answer, trivia.question.id
                ) { setIsLoading(false) }
            }
            if (needsScroll) {
                scrollContainer.addView(answerView)
            } else {
                container.addView(answerView)
                // A weight of 1 on each answer makes the answers split the row width evenly.
                answerView.layoutParams.let {
                    answerView.layoutParams = LayoutParams(it.width, it.height, 1F)
                }
            }
        }

        // Pointing the outer edge of the first answer back at its own button keeps D-pad focus
        // from leaving the row on that side. The other end leads to userAreaButton, and in RTL the
        // two sides are mirrored.
        if (translation.isRTL()) {
            answerViews.firstOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusRightId = R.id.answerButton
            answerViews.lastOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusLeftId = R.id.userAreaButton
        } else {
            answerViews.firstOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusLeftId = R.id.answerButton
            answerViews.lastOrNull()?.findViewById<Button>(R.id.answerButton)?.nextFocusRightId = R.id.userAreaButton
        }

        // An earlier answer is shown without a points value, so a correct one gets the simple text
        // rather than the points sentence.
        if (didAnswer) {
            setAnswered(trivia.answer!!, null)
        } else {
            startTimer()
        }

        applyDesign(designInfo, resourceBaseURL, font)
        updatePoints(pointsInfo)

        // The promotion view is always built here, but it is shown now only when it is set to
        // appear at the start or the trivia is already answered; otherwise didGetAnswerResult
        // shows it after the answer arrives.
        preparePromotion(trivia.question.promotion, resourceBaseURL)
        if (trivia.question.showPromotionAtStart() || didAnswer) {
            showPromotionIfNeeded(trivia)
        }
        // Must follow the scroller visibility change above, because initArrows reads it to decide
        // whether the arrow is shown.
        initArrows()
        didLoadView()
    }

    open fun createAnswerView(): ITGTriviaAnswerView {
        return ITGTriviaAnswerView(context, false)
    }

    open fun updateTranslations() {
        tvError.text = translation.translate(Translation.ERROR_CONTENT)
        tvLevelLabel.text = translation.translate(Translation.GENERAL_LEVEL)
        tvCreditsLabel.text = translation.translate(Translation.GENERAL_POINTS)
        userAreaButton.text = translation.translate(Translation.GENERAL_ACCOUNT)
        closeButton.text = translation.translate(Translation.GENERAL_CLOSE)
        menuButton?.text = translation.translate(Translation.GENERAL_MENU)
    }

    /**
     * Builds a TriviaAnswer from the server response, with an empty first field. A null
     * pointsGiven becomes 0.0, so a correct answer still shows the points sentence with "0" rather
     * than the simple text.
     */
    internal fun didGetAnswerResult(answerResult: AnswerTriviaResponseData) {
        val answer = TriviaAnswer("",
            answerResult.userId, answerResult.questionId, answerResult.answer,
            answerResult.correctAnswer, answerResult.isCorrect)
        setAnswered(answer, answerResult.pointsGiven ?: 0.0)

        this.trivia?.let { trivia ->
            if (!trivia.question.showPromotionAtStart()) {
                showPromotionIfNeeded(trivia)
            }
        }
    }

    /**
     * Besides the direction, the outer-edge focus of container and closeButton is pointed at the
     * view itself so the D-pad stops there; RTL also gets the inverted background drawable.
     */
    open fun setLayoutDirection() {
        if (translation.isRTL()) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            mainContainer.layoutDirection = View.LAYOUT_DIRECTION_RTL
            activityContainer.background = ContextCompat.getDrawable(context, R.drawable.inverted_background)
            container.nextFocusRightId = R.id.container
            closeButton.nextFocusLeftId = R.id.closeButton
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            mainContainer.layoutDirection = View.LAYOUT_DIRECTION_LTR
            container.nextFocusLeftId = R.id.container
            closeButton.nextFocusRightId = R.id.closeButton
        }
        val yellow = ContextCompat.getColor(context, R.color.buttonYellow)

        // Starts the three buttons with a yellow gradient, which applyDesign replaces when the
        // design supplies a button color.
        arrayOf(userAreaButton, menuButton, closeButton).forEach { view ->
            view.setGradient(yellow, false, Translation.isRTL(), context)
        }

    }

    /**
     * markDone must run first because it moves the surviving answer views into container and sets
     * the result text before focus moves to closeButton.
     */
    internal fun setAnswered(answer: TriviaAnswer, points: Double?) {
        markDone(answer, points)
        completed = true

        timerView.visibility = View.GONE

        setIsLoading(false)
        user_points.visibility = View.VISIBLE
        logo_itg?.visibility = View.VISIBLE

        container.orientation = LinearLayout.VERTICAL
        closeButton.requestFocus()
        if (translation.isRTL()) userAreaButton.nextFocusRightId = R.id.userAreaButton
        else userAreaButton.nextFocusLeftId = R.id.userAreaButton


        didAnswerTrivia()
    }

    /**
     * While the answers are still in the scroller, they are read from scrollContainer; once
     * didAnswer is set, or after markDone has moved them, they are read from container.
     */
    val answerViews: List<ITGTriviaAnswerView>
        get() = (if (needsScroll && !didAnswer) scrollContainer else container).children.filterIsInstance<ITGTriviaAnswerView>().toList()

    @SuppressLint("SetTextI18n")
    internal fun markDone(answerResult: TriviaAnswer, points: Double?) {
        // This local shadows the container property, so this.container below means the horizontal
        // container even when answers came from the scroller.
        val container = if (needsScroll) scrollContainer else container
        val views = container.children.filterIsInstance<ITGTriviaAnswerView>().toList()

        for (view in views) {
            val answer = view.findViewById<TextView>(R.id.tvTitle)?.text ?: ""
            if (answer != answerResult.answer && answer != answerResult.correctAnswer.answer) {
                container.removeView(view)
            } else {
                view.markDone(answerResult)
                view.findViewById<Button>(R.id.answerButton).nextFocusLeftId = R.id.answerButton
                // Replacing the params drops the weight of 1 set in configure, so the remaining
                // answers no longer stretch across the row.
                if (!needsScroll) {
                    view.layoutParams.let {
                        view.layoutParams = LayoutParams(it.width, it.height)
                    }
                }
            }
        }
        // Moves the remaining answers out of the scroller into the visible container and hides the
        // scroller.
        if (needsScroll) {
            for (child in container.children.toList()) {
                scrollContainer.removeView(child)
                this.container.addView(child)
            }
            scroller.visibility = View.GONE
            this.container.visibility = View.VISIBLE
        }

        // Removing tvResult and adding it again makes it the last child, below the remaining
        // answers.
        val tvResult = tvResult
        if (tvResult.parent == this.container) {
            this.container.removeView(tvResult)
            this.container.addView(tvResult)
        }

        if (answerResult.isCorrect) {
            if (points != null) {
                // The pattern groups thousands and keeps at most one decimal, for example 1234.56
                // becomes "1,234.6" and 0.0 becomes "0".
                val pointsStr = DecimalFormat("#,##0.#").format(points)
                val part1 = translation.translate(Translation.TRIVIA_CORRECT1)
                val part3 = translation.translate(Translation.TRIVIA_CORRECT3)
                val part2 = translation.translate(Translation.TRIVIA_CORRECT, mapOf(TranslationKey.POINTS to pointsStr))
                val text = "$part1\n$part2 $part3"
                val ss = SpannableString(text)
                // Only the first match of part2 in the text is colored with pointsColor.
                val pointsStart = ss.indexOf(part2)
                ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.pointsColor)), pointsStart, pointsStart + part2.length, 0)
                tvResult.text = ss
            } else {
                tvResult.text = translation.translate(Translation.TRIVIA_CORRECT_SIMPLE)
            }
        } else {
            tvResult.text = "${translation.translate(Translation.TRIVIA_WRONG)}\n${translation.translate(Translation.TRIVIA_WRONG2)}"
        }
        tvResult.visibility = View.VISIBLE
    }

    /**
     * Hides the question and the flip promotion and shows errorContainer; the repeatedAnswer flag
     * is only passed on to the didShowError hook.
     */
    internal fun showError(repeatedAnswer: Boolean) {
        completed = true

        logo_itg?.visibility = View.GONE

        setIsLoading(false)
        errorIcon?.visibility = View.VISIBLE
        closeButton.requestFocus()
        flipContainer.visibility = View.GONE
        questionContainer.visibility = View.GONE
        errorContainer.visibility = View.VISIBLE
        didShowError(repeatedAnswer)
    }

    fun close(fromButton: Boolean) {
        // The timer is cancelled first, so onFinish cannot call close again after the view starts
        // closing.
        countDownTimer?.cancel()
        countDownTimer = null
        if (!isClosing) listener?.closeInteractionPrepare(this, fromButton)
    }

    override fun startFocus() {
        initialFocusView.requestFocus()
    }

    override val initialFocusView: View
        get() = initialFocusView(didAnswer)

    /**
     * Before an answer, focus goes to the first answer view; if there are no answer views, it goes
     * to closeButton.
     */
    open fun initialFocusView(didAnswer: Boolean): View {
        return if (didAnswer) {
            closeButton
        } else {
            answerViews.firstOrNull() ?: closeButton
        }
    }

    /**
     * The timer runs time * 1000 ms with one-second ticks. time is lowered once per tick, ignoring
     * millisUntilFinished, and onFinish forces it to 0. The view closes on timeout only if no
     * answer was given and no result or error is shown.
     */
    private fun startTimer() {
        displayTime()
        countDownTimer = object : CountDownTimer(time.toLong() * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                time--
                displayTime()
            }

            override fun onFinish() {
                time = 0
                displayTime()
                if (completed || didAnswer) {
                    return
                }
                close(false)
            }
        }
        countDownTimer?.start()
    }

    /**
     * For example, 45 shows "45" with the seconds label, and 75 gives minutes 1 and seconds 15
     * through the two composite translations.
     */
    internal fun displayTime() {
        val minutes = time / 60
        val seconds = time % 60
        if (minutes == 0) {
            timerText.text = "$seconds"
            timerText2.text = translation.translate(Translation.GENERAL_SECONDS)
        } else {
            timerText.text = translation.translate(Translation.GENERAL_MINUTES_COMP, mapOf(TranslationKey.NUMBER to "$minutes"))
            timerText2.text = translation.translate(Translation.GENERAL_SECONDS_COMP, mapOf(TranslationKey.NUMBER to "$seconds"))
        }
    }

    override fun setIsClosing() {
        isClosing = true
    }

    /**
     * The type label is fixed as "Quiz"; the question and sponsor are null before configure or
     * when no promotion sponsor exists.
     */
    override val analyticsInfo: AnalyticsInfo?
        get() {
            val question = trivia?.question?.question
            val sponsorName = trivia?.question?.promotion?.sponsor?.name
            return AnalyticsInfo("Quiz", question, sponsorName)
        }

    override fun updatePoints(info: ITGPointsInfo) {
        val formatter = DecimalFormat("#,##0.#")
        val creditsString = formatter.format(info.creditPoints)
        val exPointsString = formatter.format(info.exPoints)

        tvCredits?.text = creditsString
        tvExPoints?.text = exPointsString
        tvLevel?.text = info.level.toString()
    }

    /**
     * Empty until configure has stored a trivia.
     */
    override val ID: String
        get() = trivia?.question?.id ?: ""

    /**
     * Waits promotion.delay milliseconds on a java.util.Timer thread and then posts showPromotion
     * to the UI thread. If the context is not an Activity, nothing is shown.
     */
    private fun showPromotionIfNeeded(trivia: Trivia) {
        val promotion = trivia.question.promotion ?: return
        val timer = Timer("delay", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                (context as? Activity)?.runOnUiThread { showPromotion(promotion) }
            }
        }, promotion.delay)
    }

    /**
     * DISPLAY promotions are added hidden at the top of mainContainer; FLIP promotions go into
     * flipContainer, which stays as laid out until showPromotion reveals it. Any other type is
     * ignored.
     */
    private fun preparePromotion(promotion: Promotion?, resourceBaseURL: String) {
        if (promotion == null) return
        if (promotion.promotionType == PromotionType.DISPLAY) {
            val promotionView = PromotionView(context)
            promotionView.configure(promotion, resourceBaseURL)
            promotionView.visibility = View.GONE
            mainContainer.addView(promotionView, 0)
            this.promotionView = promotionView
        } else if (promotion.promotionType == PromotionType.FLIP) {
            val promotionFlipView = PromotionFlipView(context)
            promotionFlipView.configure(promotion, resourceBaseURL)
            flipContainer.addView(promotionFlipView, 0)
            this.promotionFlipView = promotionFlipView
        }
    }

    /**
     * For FLIP, flipContainer fades in. On API 26 and later, the answer buttons in container and
     * the scroller are made unfocusable so D-pad focus cannot return to the answers.
     */
    protected fun showPromotion(promotion: Promotion?) {
        if (promotion == null) return
        when {
            promotion.promotionType == PromotionType.DISPLAY -> {
                Log.d(javaClass.simpleName, "showPromotion $promotion")
                promotionView?.adjustAndAnimateIn()
            }
            promotion.promotionType == PromotionType.FLIP -> {
                if (promotionFlipView == null) return
                flipContainer.visibility = View.VISIBLE
                val anim = AnimationUtils.loadAnimation(context, R.anim.fade_in)
                flipContainer.animation = anim
                flipContainer.startAnimation(anim)
                promotionFlipView?.adjustAndAnimateIn()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val list = container.children.mapNotNull { it as? ITGTriviaAnswerView }
                    list.forEach { view -> view.findViewById<Button>(R.id.answerButton).focusable = View.NOT_FOCUSABLE }
                    scroller.focusable = View.NOT_FOCUSABLE
                }
            }
        }
    }

    private fun applyDesign(info: DesignInfo?, resourceBaseURL: String, font: Font?) {
        if (info == null) return
        val textViewsToEdit = listOf(
            tvQuestion, tvResult, closeButton, userAreaButton, timerText, timerText2,
            tvLevelLabel, tvCreditsLabel, tvLevel, tvCredits, itg_bottom_btn_center, tvExPoints,
            menuButton
        )
        // Picks the background image. A phone in portrait with a portrait image uses it. Otherwise
        // a phone uses the landscape image when one is set, even in portrait. TVs, and phones with
        // neither image, fall back to backgroundImage.
        orientatedBackground = !isTV(context)
                && !info.backgroundImageMobilePortrait.isNullOrBlank()
                && !info.backgroundImageMobileLandscape.isNullOrBlank()
        val isPortrait = isPortrait(context)
        val backgroundImage = when {
            !isTV(context) && isPortrait && !info.backgroundImageMobilePortrait.isNullOrBlank() -> info.backgroundImageMobilePortrait!!
            !isTV(context) && !info.backgroundImageMobileLandscape.isNullOrBlank() -> info.backgroundImageMobileLandscape!!
            else -> info.backgroundImage
        }
        if (!backgroundImage.isNullOrBlank()) {
            // Clear the current drawable and show black until the image has loaded.
            activityContainer.background = null
            activityContainer.setBackgroundColor(Color.parseColor("#000000"))
            // Any trailing slash is dropped from the base URL, and the image path is appended
            // unchanged.
            val url = resourceBaseURL.removeSuffix("/") + backgroundImage
            // The target is kept in a field so it stays referenced until Picasso delivers the
            // bitmap; it is cleared once the bitmap is applied.
            backgroundTarget = object : Target {
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                // The loaded bitmap goes through flipIfNeeded before it becomes the background,
                // and this runs only when the context is an Activity.
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    (context as? Activity)?.runOnUiThread {
                        bitmap?.let {
                            activityContainer.background = BitmapDrawable(resources, flipIfNeeded(it))
                        }
                        backgroundTarget = null
                    }
                }
            }
            Picasso.get().load(url).into(backgroundTarget!!)
        }
        if (!info.logoImage.isNullOrBlank() && logo_itg != null) {
            val url = resourceBaseURL.removeSuffix("/") + info.logoImage
            Picasso.get().load(url).into(logo_itg)
        }
        // One text color is applied to every view in textViewsToEdit.
        if (!info.character?.textColor.isNullOrBlank()) {
            val color = Color.parseColor(info.character!!.textColor)
            textViewsToEdit.forEach { it.setTextColor(color) }
        }

        if (!info.defaultButton?.backgroundColor.isNullOrBlank()) {
            val color = Color.parseColor((info.defaultButton!!.backgroundColor))
            loadingIndicator?.indeterminateTintList = ColorStateList.valueOf(color)
        }

        // Remote fonts are applied to the same list of text views after the colors are set.
        RemoteFontManager.applyFont(textViewsToEdit, this, info.character?.fontFamily, font, resourceBaseURL)

        // A design button color replaces the yellow gradient set in setLayoutDirection on the
        // three bottom buttons.
        if (!info.defaultButton?.backgroundColor.isNullOrBlank()) {
            val color = Color.parseColor((info.defaultButton!!.backgroundColor))
            arrayOf(userAreaButton, menuButton, closeButton).forEach { view ->
                view.setGradient(color, false, Translation.isRTL(), context)
            }
        }
    }

    /**
     * Shows or hides the spinner and dims container, scroller and tvResult to half opacity while
     * loading, restoring full opacity afterwards.
     */
    protected fun setIsLoading(loading: Boolean) {
        loadingIndicator?.visibility = if (loading) View.VISIBLE else View.GONE
        val views = listOfNotNull<View>(container, scroller, tvResult)
        for (view in views) {
            view.alpha = if (loading) LOADING_ALPHA else NORMAL_ALPHA
        }
    }

    open fun didAnswerTrivia() {}
    open fun didShowError(repeatedAnswer: Boolean) {}
    open fun didLoadView() {}

    /**
     * The scroll hint arrow is visible only when the scroller is shown, and it is rotated 90
     * degrees, or -90 degrees in RTL.
     */
    private fun initArrows() {
        flArrow?.let {
            it.visibility = if (scroller.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        }

        ivArrow?.let {
            it.rotation = if (translation.isRTL()) -90F else 90F
        }
    }
}
