/*
 * Shows interactive content (polls, predictions, ratings, trivia, wikis and prediction notices)
 * over a playing video and keeps it in step with the video position. load stores the channel
 * settings, then authenticates the user, requests channel info and opens a socket whose events are
 * routed to listener objects. scheduleContent turns channel clocks into timer tasks measured from
 * the video time, and socket events and timers feed displayInteraction and
 * completeDisplayInteraction. These allow one currentInteraction at a time and use the animating
 * flag to order closing and opening. handleInteractionStart sets the pause and auto-close state
 * that handleInteractionCompleted and closeInteraction later consume, while the host app is asked
 * to pause, play or move focus through ITGOverlayListener.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import io.socket.client.IO
import io.socket.client.Socket
import java.util.Timer
import java.util.TimerTask

/**
 * Implements each interaction view's listener interface so that answers, closes and notice taps
 * from every view come back to this overlay.
 */
class ITGOverlayView : LinearLayout, ITGPollView.PollAnswerListener, ITGRatingView.RatingAnswerListener, ITGTriviaView.TriviaAnswerListener, ITGNotice.NoticeListener, ITGWikiView.WikiListener {

    /**
     * devMode and serverPrefix are set on this manager in load, before any request is made.
     */
    private val serviceManager = ITGServiceManager()
    /**
     * Assigned in init. Holds the stored user token; authenticate logs in when a token exists and
     * registers otherwise.
     */
    private val preferences: ITGPreferences

    private var language: String? = null
    /**
     * Used as the server prefix as well as the broadcaster name when useCustomServer is true.
     */
    private var broadcaster = ""
    private var devMode = false
    private var useCustomServer = false
    private var channelID = ""
    private var userBroadcasterForeignID: String? = null
    private var userInitialName: String? = null

    internal var isPlaying: Boolean = false
    private var user: User? = null
    internal var channelInfo: StreamerInfo? = null
    internal var polls = ArrayList<Poll>()
    internal var predictions = ArrayList<Poll>()
    internal var ratings = ArrayList<Rating>()
    internal var wikis = ArrayList<Wiki>()
    /**
     * Keyed by interaction id after setUser trims the server key. A present key means answered,
     * which drives hideAnswered and didAnswer. Both polls and predictions are looked up here.
     */
    internal var pollAnswers = mutableMapOf<String, String>()
    internal var ratingAnswers = mutableMapOf<String, String>()
    /**
     * Keys are used whole; handlePredictionWin looks them up as the poll id and the channel id
     * joined by a fixed separator.
     */
    internal var predictionResults = mutableMapOf<String, PredictionResult>()
    internal var totalCredits = 0.0
    internal var totalExpoints = 0.0
    internal var level = 0

    /**
     * At most one interaction sits in the container. Null means none is shown, and
     * displayInteraction closes any current one before showing another.
     */
    internal var currentInteraction: ViewGroup? = null
    /**
     * Lives in noticeContainer, apart from currentInteraction, so a notice can show beside an
     * interaction.
     */
    private var currentNotice: ViewGroup? = null
    /**
     * Pending clock tasks. videoPlaying treats an empty list as nothing scheduled.
     */
    internal var timerList = arrayListOf<TimerTask>()
    /**
     * Video position in ms passed to the last scheduleContent; the next field is the wall-clock
     * time of that call.
     */
    internal var lastClockRefreshTime : Long = 0
    internal var lastClockRefreshTimeStamp : Long = 0
    /**
     * Set to the id handleInteractionStart received when it asked for a pause; scheduleContent
     * skips any clock with this same id when rescheduling.
     */
    private var lastPausedClockID: String? = null
    /**
     * Passed from handlePredictionWin to the "notice" branch of completeDisplayInteraction, which
     * consumes it once and sets it back to null.
     */
    private var noticeInfo: NoticeInfo? = null

    var backCallback: OnBackPressedCallback? = null

    // Settings
    var listener: ITGOverlayListener? = null
    var layoutListener: ITGLayoutListener? = null
    var animationType = ITGAnimationType.FROM_RIGHT

    var showNotices                         = true
    /**
     * shouldShowAccountPopup checks totalAnswers against this list. With the default, reaching 5
     * answers shows the popup once.
     */
    var infoPopupFrequencySequence:         List<Int>   = arrayListOf(1,  5, 10, 15, 20, 25)       // completed answers which trigger an info popup
    var showNoticeAsActivity                = false     // if set to true, the notice will be displayed as a full interaction.
    var hideInPortraitMode                  = false     // if set to true, the overlay won't be displayed in portrait mode
    var forceErrorDisplay                   = false
    /**
     * Used when a poll, rating or prediction has no autoCloseTime of its own.
     */
    var defaultAutoCloseTime                = 5         // default seconds to autoclose interaction

    /**
     * True only when this overlay asked the host to pause. It is cleared and overlayRequestedPlay
     * is sent once, on completion or on close.
     */
    private var didPauseVideo = false
    /**
     * Armed from closeAfter by handleInteractionStart. handleInteractionCompleted consumes it to
     * schedule one auto-close, and closeInteraction clears it.
     */
    private var willAutoClose = false
    /**
     * True from the start of closeInteraction until the view is removed after its exit animation;
     * while true, new interactions are retried or dropped.
     */
    internal var animating = false
    private var autocloseTime = 5
    /**
     * Lets the first load skip resetContents; every later load resets first.
     */
    private var isStarting = true

    internal var totalAnswers = 0
    /**
     * Stops the account popup from showing twice at the same answer count.
     */
    private var lastPopupAnswerCount = 0
    /**
     * Injections already shown from channel info. resetContents does not clear it, so an injection
     * is not shown again after a reload.
     */
    internal var injectionLogs = arrayListOf<InjectionLog>()
    internal var didHandleStartingInjections = false

    /**
     * Created in startSockets, disconnected on detach, and closed and set to null in
     * resetContents.
     */
    private var socket: Socket? = null

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs){
        initAttrs(attrs)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttrs(attrs)
    }
    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){
        initAttrs(attrs)
    }

    /**
     * Init blocks run before any secondary constructor body, so preferences exists and the overlay
     * layout is inflated into this view before initAttrs. findViewById later searches that layout
     * for container and noticeContainer.
     */
    init {

        preferences = ITGPreferences(context)
        LayoutInflater.from(context).inflate(R.layout.view_itg_overlay, this, true)

    }

    private fun initAttrs(attrs: AttributeSet?){
    }

    /**
     * Order matters: serverPrefix reads useCustomServer and broadcaster, so both are assigned
     * first. The three requests at the end are issued back to back, and nothing here waits for one
     * to finish before the next. Example: broadcasterName "abc" with useCustomServer true gives
     * the prefix "abc"; otherwise the prefix is "api2".
     */
    fun load(channelID: String, broadcasterName: String, language: String? = null, devMode: Boolean = false, userBroadcasterForeignID: String? = null, userInitialName: String? = null, useCustomServer: Boolean = false) {
        this.language = language
        this.channelID = channelID
        this.broadcaster = broadcasterName
        this.devMode = devMode
        this.useCustomServer = useCustomServer
        this.userBroadcasterForeignID = userBroadcasterForeignID
        this.userInitialName = userInitialName
        serviceManager.devMode = devMode
        serviceManager.serverPrefix = serverPrefix()
        setBottomPaddingDp(30)
        // A reload clears the previous channel's content, timers and socket before the new ones
        // are requested.
        if (!isStarting){
            resetContents()
        }
        isStarting = false
        LanguageUtils.configure(this.language)
        authenticate()
        getChannelInfo()
        startSockets()
    }

    /**
     * Runs on the socket's "initiateRefresh" event. Unlike load, it does not reset contents or
     * reopen the socket, and it passes isRefresh true to the channel callback.
     */
    fun refreshData() {
        Log.d(this::class.simpleName, "Data refresh")
        authenticate()
        getChannelInfo(true)
    }

    /**
     * An interaction takes priority over a notice. A true result means the overlay used the back
     * press and the host should not handle it.
     */
    fun handleBackPressIfNeeded(): Boolean{
        currentInteraction?.let {
            closeInteraction(it)
            return true
        }
        currentNotice?.let {
            closeNotice(it)
            return true
        }
        return false
    }

    /**
     * Closes at most one view: the interaction if one is shown, otherwise the notice.
     */
    fun closeCurrentInteraction(){
        currentInteraction?.let {
            closeInteraction(it)
        } ?: currentNotice?.let {
            closeNotice(it)
        }
    }

    fun isDisplayingInteraction(): Boolean {
        return (currentInteraction != null)
    }

    /**
     * Cancels pending clock tasks; videoPlaying schedules them again from the new position.
     */
    fun videoPaused(){
        this.removeAllTimers()
    }

    /**
     * Reschedules only when nothing is pending or the reported time is within 1 s of the last
     * scheduling time. Example: scheduled at 60000 ms with tasks pending, a call at 60500
     * reschedules, while a call at 90000 keeps the existing tasks.
     */
    fun videoPlaying(time: Long){
        channelInfo?.let {
            if (this.timerList.isEmpty() || Math.abs(time - this.lastClockRefreshTime) < 1000) {
                this.removeAllTimers()
                this.scheduleContent(it, time)
            }
        }
    }

    /**
     * Replaces all padding, leaving only the bottom edge padded.
     */
    fun setBottomPaddingDp(margin: Int){
        val px = convertDpToPixel(this.context, margin)
        this.setPadding(0, 0, 0, px)
    }

    /**
     * Example: 30 dp at density 2.0 gives 60 px; fractional results are rounded to the nearest
     * pixel.
     */
    private fun convertDpToPixel(context: Context, dp: Int): Int {
        val applicationContext = context.applicationContext
        val resources = applicationContext.resources
        val density = resources.displayMetrics.density

        return Math.round(dp.toFloat() * density)
    }

    /**
     * Does not set isStarting back, so any later load resets again.
     */
    fun shutdown() {
        resetContents()

    }

    /**
     * The prefix serves both the service manager and the socket host name.
     */
    internal fun serverPrefix() : String {
        return if (this.useCustomServer){
            this.broadcaster
        } else {
            "api2"
        }
    }

    /**
     * Closes the shown interaction first, which may ask the host to play again, and then cancels
     * timers. The user, totals and injectionLogs are kept. The socket is closed and set to null so
     * startSockets can create a new one.
     */
    internal fun resetContents() {
        closeCurrentInteraction()
        removeAllTimers()
        channelInfo = null
        polls = ArrayList()
        predictions = ArrayList()
        ratings = ArrayList()
        wikis = ArrayList()
        pollAnswers = mutableMapOf()
        ratingAnswers = mutableMapOf()
        predictionResults = mutableMapOf()
        lastClockRefreshTime = 0
        lastClockRefreshTimeStamp = 0
        lastPausedClockID = null
        didHandleStartingInjections = false
        if (socket != null) {
            socket!!.close()
            socket = null
        }
    }

    /**
     * Cancels each task, then empties the list so its emptiness means nothing is scheduled.
     */
    internal fun removeAllTimers(){
        timerList.forEach {
            it.cancel()
        }
        timerList.clear()
    }

    /**
     * With a stored token the user logs in; otherwise the user registers and the returned token is
     * stored for later launches. A failure is only logged, and the previous user stays in place.
     */
    internal fun authenticate(){
        val token = preferences.getUserToken()
        if (token == null) {
            serviceManager.register(this.broadcaster, this.channelID, this.userBroadcasterForeignID, userInitialName, { user, _ ->
                if (user != null) {
                    setUser(user)
                    preferences.setUserToken(user.token)
                    Log.d(this::class.simpleName, "Registered user: " + user.name)
                } else {
                    Log.e(this::class.simpleName, "User registration failed")
                }
            })
        } else {
            serviceManager.login(token, this.broadcaster, this.channelID, { user, _ ->
                if (user != null){
                    setUser(user)
                    Log.d(this::class.simpleName, "User login: "+user.name)
                } else {
                    Log.e(this::class.simpleName, "User login failed")
                }
            })
        }

    }

    /**
     * Server answer keys are cut at the first "_", so "abc_xyz" becomes "abc" and a key without
     * "_" stays as it is. Null maps become empty maps. Prediction result keys are kept whole.
     */
    internal fun setUser(user: User) {
        this.user = user
        ratingAnswers = user.ratings?.mapKeys { it.key.substringBefore("_") }?.toMutableMap() ?: mutableMapOf()
        pollAnswers = user.polls?.mapKeys { it.key.substringBefore("_") }?.toMutableMap() ?: mutableMapOf()
        predictionResults = user.predictionsResults?.toMutableMap() ?: mutableMapOf()
        totalCredits = user.amount_of_credits_won ?: 0.0
        totalExpoints = user.expirience_points ?: 0.0
        level = user.level
    }

    /**
     * A snapshot passed to each view in configure; later changes to the totals do not update a
     * view that is already shown.
     */
    fun getCurrentPointsInfo(): ITGPointsInfo {
        return ITGPointsInfo(totalCredits, totalExpoints, level)
    }

    internal fun getChannelInfo(isRefresh: Boolean = false){
        serviceManager.getChannelInfo(this.channelID, this.broadcaster, ChannelInfoCallback(this, isRefresh))
    }

    /**
     * clock.time is in seconds and currentTime is in ms. Only smartTV clocks more than 1 s ahead
     * are scheduled. Example: at currentTime 60000, a clock at 90 fires after 30000 ms, while a
     * clock at 61 gives 61000, which is not above 61000, so it is skipped.
     */
    internal fun scheduleContent(info: StreamerInfo, currentTime: Long = 0){
        lastClockRefreshTime = currentTime
        lastClockRefreshTimeStamp = System.currentTimeMillis()

        info.clocks.forEach { clock ->
            val clockTime  = (clock.time.toLong() * 1000)
            if (clock.smartTV == true && clockTime > currentTime + 1000 && clock.id != lastPausedClockID) {
                // Each clock gets its own non-daemon Timer; only the task is kept, and
                // removeAllTimers cancels the task.
                val timer = Timer("SettingUp", false)
                val task = ClockTask(this, clock)
                timer.schedule(task, clockTime - currentTime)
                timerList.add(task)
            }
        }
    }

    /**
     * Marks the starting injections as handled and shows the latest smartTV injection if its stay
     * window still has more than 5 s left. Timestamps are compared in seconds. Example: timestamp
     * 1000, timeToStay 30, now 1020 gives timeLeft 10, so it is shown for 10 s; at now 1026,
     * timeLeft is 4 and nothing is shown.
     */
    internal fun handlePreviousInjections(){
        didHandleStartingInjections = true
        if (channelInfo?.injections == null) return
        // Picks the injection with the highest injection_timestamp.
        val injection = channelInfo?.injections!!.filter { it.smartTV == true }.maxByOrNull { it.injection_timestamp }
        if (injection == null){
            return
        }
        if (injection.injection_timestamp <= 0) return

        val log = injection.injectionLog
        // A match with an earlier log means this injection was already shown, so it is skipped.
        if (injectionLogs.any { it.matches(log) }) return

        val endTime = injection.injection_timestamp + injection.timeToStay
        val now = System.currentTimeMillis()/1000
        val timeLeft = (endTime - now)

        if (timeLeft > 5) {
            val pause = injection.isPause
            // A null close_post_interaction means close after the interaction, and a null
            // once_per_user means false.
            val closeAfter = injection.close_post_interaction ?: true
            val options = InteractionOptions(timeLeft.toInt(), pause, closeAfter, injection.once_per_user ?: false)
            injectionLogs.add(log)
            displayInteraction(injection.id, injection.module, options)
        }
    }

    /**
     * There are three paths. If the same id is already shown, the call is ignored. If another
     * interaction is shown, it is closed, completed with didClose true so no auto-close is
     * scheduled, and the new one is tried again after 600 ms. If nothing is shown but an animation
     * is running, one retry is scheduled after 2 s. Otherwise the interaction is shown at once.
     * Portrait mode can block all of this.
     */
    internal fun displayInteraction(id: String, type: String, options: InteractionOptions, isRetry: Boolean = false){
        if (this.hideInPortraitMode && this.isPortrait()){ return }
        currentInteraction?.let {
            // Ids are compared only when the shown view is an ITGInteraction.
            if ((it as? ITGInteraction)?.ID == id) return
            closeInteraction(it)
            handleInteractionCompleted(true)
            val timer = Timer("SettingUp", false)
            // Gives the closing view time to animate out before the replacement is tried.
            val delay: Long = 600
            timer.schedule(DisplayInteractionTask(this, id, type, options), delay)
        } ?: run {
            if (animating) {
                // When isRetry is true, the request is dropped instead of rescheduled, so it is
                // retried at most once.
                if (!isRetry) {
                    val animationTimer = Timer("AnimationWaiting", false)
                    val delay: Long = 2000
                    animationTimer.schedule(AnimationWaitTask(this, id, type, options), delay)
                }
                return
            }
            completeDisplayInteraction(id, type, options)
        }
    }

    /**
     * Checks again for a shown view or a running animation, since either may have changed during a
     * delayed retry. It then branches on type; unknown types do nothing. A quiz is fetched by id
     * and needs a user token or a stored token, otherwise nothing happens. Polls and predictions
     * both check pollAnswers.
     */
    internal fun completeDisplayInteraction(id: String, type: String, options: InteractionOptions){
        currentInteraction?.let { return } ?: run {
            if (animating) return
            when (type){
                "poll", "polls" -> { // MARK: Question Code
                    if (options.hideAnswered){
                        // With hideAnswered set, an interaction the user already answered is not
                        // shown at all.
                        if (pollAnswers.containsKey(id)) return
                    }
                    polls.firstOrNull { it.id == id }?.let { poll ->
                        displayPoll(poll, options.time)
                        val didAnswer = pollAnswers.containsKey(poll.id)
                        val closeTime = poll.autoCloseTime ?: defaultAutoCloseTime
                        handleInteractionStart(options.pause, options.closeAfter, didAnswer, closeTime, id)
                    }
                }
                "rating" -> { // MARK: Rating Code
                    if (options.hideAnswered){
                        if (ratingAnswers.containsKey(id)) return
                    }
                    ratings.firstOrNull { it.id == id }?.let { rating ->
                        displayRating(rating, options.time)
                        val didAnswer = ratingAnswers.containsKey(rating.id)
                        val closeTime = rating.autoCloseTime ?: defaultAutoCloseTime
                        handleInteractionStart(options.pause, options.closeAfter, didAnswer, closeTime, id)
                    }
                }
                "quiz" -> { // MARK: Quiz Code
                    (user?.token ?: preferences.getUserToken())?.let { token ->
                        serviceManager.getTriviaQuestion(id, token, this.channelID, this.broadcaster, TriviaQuestionCallback(this, options, id))
                    }
                }
                "wiki", "wikis" -> { // MARK: Wiki Code
                    // A wiki is never treated as answered and passes closeAfter false, so no
                    // auto-close is armed for it.
                    wikis.firstOrNull { it.id == id }?.let { wiki ->
                        displayWiki(wiki, options.time)
                        handleInteractionStart(options.pause, false, false, 5, id)
                    }
                }
                "prediction", "predictions" -> { // MARK: Predictions
                    if (options.hideAnswered){
                        if (pollAnswers.containsKey(id)) return
                    }
                    // Predictions use the poll view, and their answers live in pollAnswers.
                    predictions.firstOrNull { it.id == id }?.let { prediction ->
                        displayPoll(prediction, options.time)
                        val didAnswer = pollAnswers.containsKey(prediction.id)
                        val closeTime = prediction.autoCloseTime ?: defaultAutoCloseTime
                        handleInteractionStart(options.pause, options.closeAfter, didAnswer, closeTime, id)
                    }
                }
                "notice" -> {
                    // Worked case: didAnswer is true, so the video is not paused. With closeAfter
                    // true from handlePredictionWin, handleInteractionStart goes straight into
                    // handleInteractionCompleted, which schedules an auto-close after 8 × 1000 =
                    // 8000 ms.
                    noticeInfo?.let {
                        displayWinNoticeAsActivity(it)
                        noticeInfo = null
                        handleInteractionStart(options.pause, options.closeAfter, true, 8, "")
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the user has not answered yet. An answered interaction with closeAfter
     * starts its auto-close countdown at once. Example: a poll answered earlier, closeAfter true
     * and closeTime 5 gives no pause and an auto-close after 5000 ms.
     */
    internal fun handleInteractionStart(pause: Boolean, closeAfter: Boolean, didAnswer: Boolean, autocloseTime: Int, id: String){
        if (pause && !didAnswer) {
            listener?.overlayRequestedPause()
            lastPausedClockID = id
        }
        // Reset on every start so a pause from an earlier interaction is not carried over.
        didPauseVideo = (pause && !didAnswer)
        willAutoClose = closeAfter
        this.autocloseTime = autocloseTime
        if (didAnswer && willAutoClose) {
            handleInteractionCompleted()
        }
    }

    // interactions

    internal fun displayPoll(poll: Poll, time: Int){ // MARK: Polls
        // Uses the layoutListener's view when it supplies one, else the default. The previous
        // answer is passed to configure. A custom view must contain a Button with id
        // userAreaButton, since its click listener is attached without a null check.
        Log.d(this::class.simpleName, "Showing POLL "+poll.name)
        val previousAnswer = pollAnswers[poll.id]
        val pollInteraction = layoutListener?.customPollView() ?: ITGPollView(context, false)
        pollInteraction.configure(poll, previousAnswer, time, getCurrentPointsInfo())
        pollInteraction.setListener(this)
        this.findViewById<LinearLayout>(R.id.container).addView(pollInteraction)

        pollInteraction.findViewById<Button>(R.id.userAreaButton).setOnClickListener {
            listener?.overlayClickedUserArea()
        }

        // FROM_BOTTOM slides in from below; every other type slides in from the left.
        val animationID = when(animationType){
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val pollAnimation: Animation = AnimationUtils.loadAnimation(context, animationID)
        pollInteraction.animation = pollAnimation
        pollInteraction.startAnimation(pollAnimation)
        pollInteraction.startFocus()
        // Set after the view is added; closeInteraction compares this view's tag to decide whether
        // to clear it.
        currentInteraction = pollInteraction
        listener?.overlayRequestedFocus(pollInteraction.getInitialFocusView())
    }

    internal fun displayRating(rating: Rating, time: Int) { // MARK: Rating
        // Same steps as displayPoll, with the stored rating answer as previousAnswer.
        Log.d(this::class.simpleName, "Showing RATING "+rating.name)
        val previousAnswer = ratingAnswers[rating.id]
        val ratingInteraction = layoutListener?.customRatingView() ?: ITGRatingView(context, false)
        ratingInteraction.configure(rating, previousAnswer, time, getCurrentPointsInfo())
        ratingInteraction.setListener(this)
        this.findViewById<LinearLayout>(R.id.container).addView(ratingInteraction)

        ratingInteraction.findViewById<Button>(R.id.userAreaButton).setOnClickListener {
            listener?.overlayClickedUserArea()
        }

        val animationID = when(animationType){
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val ratingAnimation: Animation = AnimationUtils.loadAnimation(context, animationID)
        ratingInteraction.animation = ratingAnimation
        ratingInteraction.startAnimation(ratingAnimation)
        ratingInteraction.startFocus()
        currentInteraction = ratingInteraction
        listener?.overlayRequestedFocus(ratingInteraction.getInitialFocusView())
    }

    internal fun displayTrivia(trivia: Trivia, time: Int){ // MARK: Trivia
        // Same steps as displayPoll, with no previous answer passed to configure.
        Log.d(this::class.simpleName, "Showing TRIVIA ${trivia.question.question}")
        val triviaInteraction = layoutListener?.customTriviaView() ?: ITGTriviaView(context, false)
        triviaInteraction.configure(trivia, time, getCurrentPointsInfo())
        triviaInteraction.setListener(this)
        this.findViewById<LinearLayout>(R.id.container).addView(triviaInteraction)

        triviaInteraction.findViewById<Button>(R.id.userAreaButton).setOnClickListener {
            listener?.overlayClickedUserArea()
        }

        val animationID = when(animationType){
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val triviaAnimation: Animation = AnimationUtils.loadAnimation(context, animationID)
        triviaInteraction.animation = triviaAnimation
        triviaInteraction.startAnimation(triviaAnimation)
        triviaInteraction.startFocus()
        currentInteraction = triviaInteraction
        listener?.overlayRequestedFocus(triviaInteraction.getInitialFocusView())
    }

    internal fun displayWiki(wiki: Wiki, time: Int){ // MARK: Wikis
        // Same steps as displayTrivia, for a wiki view.
        Log.d(this::class.simpleName, "Showing WIKI ${wiki.name}")
        val wikiInteraction = layoutListener?.customWikiView() ?: ITGWikiView(context, false)
        wikiInteraction.configure(wiki, time, getCurrentPointsInfo())
        wikiInteraction.setListener(this)
        this.findViewById<LinearLayout>(R.id.container).addView(wikiInteraction)

        wikiInteraction.findViewById<Button>(R.id.userAreaButton).setOnClickListener {
            listener?.overlayClickedUserArea()
        }

        val animationID = when(animationType){
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val wikiAnimation: Animation = AnimationUtils.loadAnimation(context, animationID)
        wikiInteraction.animation = wikiAnimation
        wikiInteraction.startAnimation(wikiAnimation)
        wikiInteraction.startFocus()
        currentInteraction = wikiInteraction
        listener?.overlayRequestedFocus(wikiInteraction.getInitialFocusView())
    }

    // underlying interactions

    override fun didSelectPollAnswer(answer: String, pollID: String, pollType: String) { // MARK: Answer polls
        // Needs the stored token; without it, the answer is not sent and completion does not run.
        // Completion runs right after the request is made, without waiting for the callback.
        preferences.getUserToken()?.let {
            serviceManager.answerPoll(it, this.channelID, this.broadcaster, pollID, answer, PollAnswerCallback(this, answer, pollID, pollType))
            handleInteractionCompleted()
        }
    }

    override fun didSelectRatingAnswer(answer: Int, ratingID: String) { // MARK: Answer rating
        // Same flow as didSelectPollAnswer, with the answer given as an Int.
        preferences.getUserToken()?.let {
            serviceManager.answerRating(it, this.channelID, this.broadcaster, ratingID, answer, RatingAnswerCallback(this, answer, ratingID))
            handleInteractionCompleted()
        }
    }

    override fun didSelectTriviaAnswer(answer: String, triviaID: String) { // MARK: Answer trivia
        // Same flow as didSelectPollAnswer; the callback gets no answer or id.
        preferences.getUserToken()?.let {
            serviceManager.answerTrivia(it, this.channelID, this.broadcaster, triviaID, answer, TriviaAnswerCallback(this))
            handleInteractionCompleted()
        }
    }

    /**
     * Completes the interaction without sending an answer.
     */
    override fun didEndPoll(){
        handleInteractionCompleted()
    }

    override fun closeInteraction(view: ViewGroup){ // MARK: Close interaction
        // Ignored while an animation runs, so a second close cannot start on top of one already in
        // progress. animating stays true until the view is removed.
        if (animating) return
        animating = true
        (view as ITGInteraction).setIsClosing()
        // shouldShowAccountPopup updates lastPopupAnswerCount, so it is called exactly once per
        // close.
        listener?.overlayReleasedFocus(shouldShowAccountPopup())

        view.analyticsInfo?.let {
            sendAnalyticsEvent(it)
        }

        val animationID = when(animationType){
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_bottom_out
            else -> R.anim.slide_right_out
        }
        val animation = AnimationUtils.loadAnimation(context, animationID)
        // Keeps the view at its end position until the delayed removal below.
        animation.fillAfter = true

        view.animation = animation
        view.startAnimation(animation)
        Handler().postDelayed(
            {
                this.findViewById<LinearLayout>(R.id.container).removeView(view)
                animating = false
            },
            (animation.duration)
        )
        // The tag check compares against the interaction shown now, since the view being closed
        // may already have been replaced.
        val pollView = currentInteraction
        if (pollView?.tag == view.tag) { // prevent removing one poll if it was replaced by a new one
            currentInteraction = null
        }
        // Cleared so a later completion cannot schedule an auto-close for a view that is closing.
        willAutoClose=false
        if (didPauseVideo) {
            didPauseVideo = false
            listener?.overlayRequestedPlay()
        }
    }

    /**
     * Resumes the video if this overlay paused it. If auto-close is armed, the shown interaction's
     * tag is taken now and AutoCloseTask is scheduled after autocloseTime seconds, unless didClose
     * says the view is already closing. Example: autocloseTime 5 gives 5000 ms.
     */
    internal fun handleInteractionCompleted(didClose: Boolean = false){
        if (didPauseVideo) {
            didPauseVideo = false
            listener?.overlayRequestedPlay()
        }
        if (willAutoClose) {
            willAutoClose = false
            val tag = (currentInteraction?.tag)
            if (!didClose) {
                val timer = Timer("AutoClose", false)
                timer.schedule(AutoCloseTask(this, tag), autocloseTime * 1000.toLong())
            }
        }
    }

    fun shouldShowAccountPopup(): Boolean {
        // A null user counts as not updated. Example with the default list: totalAnswers 5 and
        // lastPopupAnswerCount 1 gives true and stores 5; a second call at 5 gives false.
        val shouldShow = (user?.updated != true && totalAnswers != lastPopupAnswerCount && infoPopupFrequencySequence.contains(totalAnswers))
        if (shouldShow){
            lastPopupAnswerCount = totalAnswers
        }
        return shouldShow
    }

    /**
     * Sends with no submodule and didAnswer set to true.
     */
    fun sendAnalyticsEventSimple(module: String){
        sendAnalyticsEvent(AnalyticsInfo(module, null, true))
    }
    /**
     * Dropped without notice when there is no token or channelInfo has no name.
     */
    fun sendAnalyticsEvent(info: AnalyticsInfo){
        (user?.token ?: preferences.getUserToken())?.let { token ->
            channelInfo?.name?.let { channelName ->
                serviceManager.analytics(this.context, token, channelName, broadcaster, info.module, info.submodule, info.didAnswer)
            }
        }
    }

    /**
     * Only the shown interaction is updated. A poll view is matched against polls first and then
     * predictions, since both use that view. Ratings are matched only when a list is given.
     * Nothing happens if no interaction is shown.
     */
    internal fun updatedInfo(polls: List<Poll>?, ratings: List<Rating>?, predictions: List<Poll>?){
        currentInteraction?.let { interaction ->
            if (interaction is ITGPollView){ // MARK: Update Polls
                val identifier = interaction.poll?.id
                polls?.firstOrNull { it.id == identifier }?.let {
                    interaction.updateInfo(it)
                    return
                }
                predictions?.firstOrNull { it.id == identifier }?.let {
                    interaction.updateInfo(it)
                    return
                }
            }
            else if (interaction is ITGRatingView && ratings != null){ // MARK: Update Ratings
                val identifier = interaction.rating?.id
                ratings.firstOrNull { it.id == identifier }?.let {
                    interaction.updateInfo(it)
                }
            }
            // there is no update code for quizzes
        }
    }

    /**
     * Dims the poll view only if it shows the poll with this id.
     */
    internal fun didClose(pollID: String) {
        currentInteraction?.let {
            if (it is ITGPollView){ // MARK: Dim Polls
                it.poll?.let { pollInfo ->
                    if (pollInfo.id == pollID) {
                        it.didClosePoll()
                    }
                }
            }
        }
    }

    // predictions

    internal fun handlePredictionWin(winObj: PredictionWin){ // MARK: Show predictions results
        // Needs a known prediction, a channel id and a stored result for this user; if any is
        // missing, nothing happens. A win adds winAmount to totalCredits before the notice is
        // built, so the notice shows the new total.
        Log.d("PREDICTION WIN", "handle result")

        predictions.firstOrNull { it.id == winObj.pollID }?.let { prediction ->
            channelInfo?.id?.let { chanID ->
                val resultID = winObj.pollID+"_____"+chanID
                predictionResults[resultID]?.let { result ->
                    val didWin = (result.answer == winObj.answer)
                    if (didWin) {
                        totalCredits += winObj.winAmount
                    }
                    if (showNotices){
                        // The notice shows either as a full interaction in the main container or
                        // as a side notice in noticeContainer.
                        if (showNoticeAsActivity){
                            noticeInfo = NoticeInfo(winObj, prediction, didWin, result.answer)
                            // An empty id and the "notice" type make completeDisplayInteraction
                            // use noticeInfo, shown for 10 s with closeAfter true.
                            displayInteraction("", "notice", InteractionOptions(10, false, true, false))
                        } else {
                            displayWinNotice(winObj, prediction, didWin, result.answer)
                        }
                    }
                }
            }
        }
    }

    internal fun displayWinNotice(result: PredictionWin, prediction: Poll, didWin: Boolean, userAnswer: String){ // MARK: Predictions
        // Any old notice is removed at once, without animation, before the new one is added. The
        // new notice closes itself after 10000 ms.
        if (!showNotices) { return }
        if (this.hideInPortraitMode && this.isPortrait()){ return }
        Log.d(this::class.simpleName, "Showing Notice")
        this.currentNotice?.let {
            this.findViewById<LinearLayout>(R.id.noticeContainer).removeView(it)
        }
        val noticeInteraction = layoutListener?.customNoticeView() ?: ITGNotice(context, false)
        noticeInteraction.configure(result, prediction, didWin, totalCredits, userAnswer)
        noticeInteraction.setListener(this)
        this.findViewById<LinearLayout>(R.id.noticeContainer).addView(noticeInteraction)

        val animationID = R.anim.slide_left_in
        val noticeAnimation: Animation = AnimationUtils.loadAnimation(context, animationID)
        noticeInteraction.animation = noticeAnimation
        noticeInteraction.startAnimation(noticeAnimation)
        currentNotice = noticeInteraction
        // If a newer notice replaced this one first, the view no longer has noticeContainer as its
        // parent, so closeNotice returns without doing anything.
        Handler().postDelayed({ closeNotice(noticeInteraction) }, 10000)
    }

    internal fun displayWinNoticeAsActivity(info: NoticeInfo){
        // Placed in the main container as currentInteraction, so closeInteraction and the
        // auto-close handle it. A custom notice view must contain an ImageButton with id
        // closeButton, which receives focus.
        Log.d(this::class.simpleName, "Showing Notice")
        val noticeInteraction = layoutListener?.customNoticeView() ?: ITGNotice(context, false)
        noticeInteraction.configure(info.result, info.prediction, info.didWin, totalCredits, info.userAnswer)
        noticeInteraction.setListener(this)
        this.findViewById<LinearLayout>(R.id.container).addView(noticeInteraction)

        val animationID = when(animationType){
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val noticeAnimation: Animation = AnimationUtils.loadAnimation(context, animationID)
        noticeInteraction.animation = noticeAnimation
        noticeInteraction.startAnimation(noticeAnimation)
        noticeInteraction.findViewById<ImageButton>(com.valnolio.inthegametv.R.id.closeButton).requestFocus()
        currentInteraction = noticeInteraction
        listener?.overlayRequestedFocus(noticeInteraction.findViewById<ImageButton>(com.valnolio.inthegametv.R.id.closeButton))
    }

    internal fun closeNotice(view: ViewGroup){
        // Clears currentNotice only if it is this view. Views outside noticeContainer, such as a
        // notice shown as an interaction, are not animated or removed here.
        if (currentNotice == view){
            currentNotice = null
        }
        if (view.parent != this.findViewById<LinearLayout>(R.id.noticeContainer)) return
        val animationID = R.anim.slide_right_out
        val animation = AnimationUtils.loadAnimation(context, animationID)
        animation.fillAfter = true

        view.animation = animation
        view.startAnimation(animation)
        Handler().postDelayed(
            {
                this.findViewById<LinearLayout>(R.id.noticeContainer).removeView(view)
            },
            (animation.duration)
        )
    }

    override fun noticeCloseTap(view: ViewGroup){
        // The tap is sent to the close path that matches the container the notice was placed in.
        if (this.showNoticeAsActivity){
            this.closeInteraction(view)
        } else {
            this.closeNotice(view)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Disconnects but keeps the socket reference; resetContents closes it and sets it to null.
        socket?.disconnect()
    }

    internal fun isPortrait(): Boolean {
        val orientation = resources.configuration.orientation
        return orientation == Configuration.ORIENTATION_PORTRAIT
    }

    internal fun startSockets(){
        // Lists both transports in the options. The host name puts serverPrefix directly before
        // the dev or prod host part, with no separator.
        val opts = IO.Options()
        SocketSSL.set(opts)
        opts.transports = arrayOf("websocket", "polling")

        val prefix = serverPrefix()
        val link = if (this.devMode){
            "https://${prefix}sockets-dev.overlay-host.example/"
        } else {
            "https://${prefix}sockets-prod.overlay-host.example/"
        }

        socket = IO.socket(link, opts)
        socket!!
            .on(Socket.EVENT_CONNECT) {
                Log.d("ITG", "Socket connected")
                // Runs on every connect event and joins the room named "CH_" followed by the
                // channel id.
                socket?.emit("join_room", "CH_" + this.channelID)
            }
            .on(Socket.EVENT_DISCONNECT, DisconnectListener)
            .on("injectPoll", InjectPollListener(this))
            .on("injectRating", InjectRatingListener(this))
            .on("injectQuiz", InjectQuizListener(this))
            .on("injectWiki", InjectWikiListener(this))
            .on("streamerInfo", StreamerInfoListener(this))
            .on("stop_poll", StopPollListener(this))
            .on("pollWin", PollWinListener(this))
            .on("initiateRefresh") {
                // Refetches user and channel data without resetting the content or the socket.
                refreshData()
            }
            .on("event", EventListener)
            .on("message", MessageListener)
            .on(Socket.EVENT_CONNECT_ERROR, ConnectErrorListener)
        // Connects only after all handlers are registered.
        socket!!.connect()
    }

    /**
     * Implemented by the host app: it pauses or plays the video, moves focus, and handles the
     * user-area button; popMessage carries the account-popup decision.
     */
    interface ITGOverlayListener {
        fun overlayRequestedPause()
        fun overlayRequestedPlay()
        fun overlayRequestedFocus(focusView: View)
        fun overlayReleasedFocus(popMessage: Boolean)
        fun overlayClickedUserArea()
    }

    /**
     * A null result from any method makes the overlay use its default view.
     */
    interface ITGLayoutListener {
        fun customPollView(): ITGPollView?
        fun customRatingView(): ITGRatingView?
        fun customTriviaView(): ITGTriviaView?
        fun customNoticeView(): ITGNotice?
        fun customWikiView(): ITGWikiView?
    }

}
