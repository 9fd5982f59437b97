/*
 * Shows a TV overlay that fetches a channel's timed interactions (polls, ratings and trivia),
 * schedules each one against the video clock and slides the matching view into its container. load
 * stores the channel settings, then starts authentication, the channel-info request and a socket
 * connection whose events inject or refresh interactions live. Only one interaction is on screen
 * at a time: currentInteraction and the animating flag gate displayInteraction, which closes the
 * current view first and retries later. Timer and socket callbacks switch to the UI thread through
 * the hosting Activity, so nothing appears when the context is not an Activity. The host hears
 * through ITGOverlayListener when to pause, resume and move focus.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.socket.client.IO
import io.socket.client.Socket

import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.schedule
import kotlin.math.abs
import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * Implements the three answer-listener interfaces so the poll, rating and trivia views it creates
 * report answers and close requests back to this overlay.
 */
class ITGOverlayView : LinearLayout,
    ITGPollView.PollAnswerListener, ITGRatingView.RatingAnswerListener, ITGTriviaView.TriviaAnswerListener {

    /**
     * Performs the login, registration, channel-info, trivia, answer and analytics requests; every
     * result arrives in a callback.
     */
    private val serviceManager = ITGServiceManager()
    /**
     * Stores the user token: authenticate reads it to choose between login and registration and
     * saves it after registering, and the answer handlers send it.
     */
    private val preferences = ITGPreferences(this.context!!)

    private var language = "en"
    private var broadcaster = ""
    private var devMode = false
    private var channelID = ""

    private var isPlaying = false

    /**
     * Set only by getChannelInfo; until it arrives, videoPlaying schedules nothing and every
     * socket injection handler returns early.
     */
    @JvmField
    internal var channelInfo: StreamerInfo? = null
    /**
     * The interaction view now in the container, or null when none is shown; closeInteraction
     * clears it when the closed view's tag matches.
     */
    internal var currentInteraction: ViewGroup? = null
    private var user: User? = null
    /**
     * Holds only the clock tasks made by scheduleContent; auto-close and retry timers are not
     * added here, so removeAllTimers leaves them running.
     */
    internal var timerList = ArrayList<TimerTask>()

    /**
     * Video time in milliseconds passed to the most recent scheduleContent call; videoPlaying
     * measures jumps against it.
     */
    private var lastClockRefreshTime: Long = 0
    /**
     * Id of the interaction that last paused the video; scheduleContent skips that clock so
     * rescheduling after playback resumes does not show it again.
     */
    private var lastPausedClockID: String? = null


    var backCallback: OnBackPressedCallback? = null
    var listener: ITGOverlayListener? = null
    var layoutListener: ITGLayoutListener? = null

    var animationType = ITGAnimationType.FROM_RIGHT

    /**
     * True while this overlay is holding the video paused; whichever of handleInteractionCompleted
     * or closeInteraction runs first clears it and asks the host to play.
     */
    private var didPauseVideo = false
    /**
     * Taken from the interaction's close-after-answer option and reset on close or completion, so
     * at most one auto-close is scheduled per display.
     */
    private var willAutoClose = false

    /**
     * True from the start of a close animation until the closed view is removed; while set, new
     * interactions are delayed or dropped.
     */
    internal var animating = false

    /**
     * Seconds to wait after an answer before closing, copied from the interaction in
     * handleInteractionStart.
     */
    private var autocloseTime = 5

    /**
     * Runs before every constructor body, so the layout holding R.id.container exists before load
     * or any display method looks it up.
     */
    init {
        inflate(context, R.layout.view_itg_overlay, this)
    }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttrs(attrs)
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
        super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    /**
     * All three requests are asynchronous, so channel info, the user and socket events can arrive
     * in any order; the socket handlers tolerate this by ignoring events until channelInfo is set.
     */
    fun load(
        channelID: String,
        broadcasterName: String,
        language: String = "en",
        devMode: Boolean = false
    ) {
        this.language = language
        this.channelID = channelID
        this.broadcaster = broadcasterName
        this.devMode = devMode

        // Reserves 30 dp at the bottom of the overlay for the interaction views.
        this.setBottomPaddingDp(30)

        authenticate()
        getChannelInfo()

        startSockets()
    }

    /**
     * Returns true after starting the close when an interaction is showing, so the host knows the
     * back press was consumed; otherwise it returns false and does nothing.
     */
    fun handleBackPressIfNeeded(): Boolean {
        currentInteraction?.let {
            closeInteraction(it)
            return true
        } ?: return false
    }

    fun isDisplayingInteraction(): Boolean {
        return currentInteraction != null
    }

    /**
     * Cancels the pending clock tasks; the next videoPlaying call schedules again from the
     * reported position.
     */
    fun videoPaused() {
        removeAllTimers()
    }

    /**
     * time is the video position in milliseconds. With timers pending and a last refresh at 10000,
     * a report of 10400 (diff 400) clears and reschedules from 10400, while 15000 (diff 5000)
     * returns and keeps the timers; with no timers it always reschedules.
     */
    fun videoPlaying(time: Long) {
        channelInfo?.let {
            if (timerList.isNotEmpty()) {
                val diffTime = time - lastClockRefreshTime
                // Scheduled timers are kept when the reported time is a second or more away from the last refresh
                if (abs(diffTime) >= 1000) {
                    return
                }
            }
            removeAllTimers()
            scheduleContent(it, time)
        }
    }

    /**
     * Sets only the bottom padding and zeroes the other three sides; at density 2.0, 30 dp becomes
     * 60 px.
     */
    fun setBottomPaddingDp(margin: Int) {
        val scale = convertDpToPixel(context, margin)
        setPadding(0, 0, 0, scale)
    }

    private fun convertDpToPixel(context: Context, dp: Int): Int {
        val metrics = context.applicationContext.resources.displayMetrics
        // Rounds to the nearest pixel, so at density 1.5 a value of 3 dp (4.5 px) becomes 5 px.
        val pixels = (dp * metrics.density).roundToInt()
        return pixels
    }

    /**
     * Cancelling a task stops its pending run, and clearing the list lets the next videoPlaying
     * call reschedule instead of returning early.
     */
    internal fun removeAllTimers() {
        for (t in timerList) {
            t.cancel()
        }
        timerList.clear()
    }


    /**
     * With a stored token the user logs in; without one a new user is registered and its token
     * saved, so later loads take the login path. Failures are only logged and user stays null,
     * which makes every interaction count as unanswered.
     */
    internal fun authenticate() {
        preferences.userToken?.let { token ->
            serviceManager.login(token, broadcaster) { response, error ->
                response?.let { u ->
                    user = u
                    Log.d(this.javaClass.simpleName, "User login: ${u.name}")
                } ?: kotlin.run {
                    Log.e(this.javaClass.simpleName, "User login failed")
                }
            }
        } ?: kotlin.run {
            serviceManager.register(broadcaster) { response, error ->
                response?.let { u ->
                    user = u
                    preferences.userToken = u.token
                    Log.d(this.javaClass.simpleName, "Registered user: ${u.name}")
                } ?: kotlin.run {
                    Log.e(this.javaClass.simpleName, "User registration failed")
                }
            }
        }
    }

    /**
     * On success this schedules clocks from time zero, then after two seconds shows the latest
     * injection still running; on failure nothing is scheduled and socket events stay ignored.
     */
    internal fun getChannelInfo() {
        serviceManager.getChannelInfo(channelID, broadcaster) { info, error ->
            info?.let {
                this.channelInfo = info

                this.scheduleContent(info)
                // The timer's thread is not a daemon, and the task switches to the UI thread
                // because handlePreviousInjections adds views.
                val timer = Timer("InjectionsWait", false)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        val activity = context as? Activity
                        activity?.runOnUiThread {
                            handlePreviousInjections()
                        }
                    }
                }, 2000)
                Log.d(this.javaClass.simpleName, "Got channel info")
            } ?: kotlin.run {
                Log.e(this.javaClass.simpleName, "Failed to get channel info")

            }
        }
    }

    /**
     * Clock times are in seconds and become milliseconds. Only smartTV clocks more than one second
     * ahead are scheduled: a clock at 90 s with currentTime 30000 fires after 60000 ms, while one
     * at 31 s with currentTime 30000 is skipped because 31000 is not greater than 31000.
     */
    internal fun scheduleContent(info: StreamerInfo, currentTime: Long = 0) {
        this.lastClockRefreshTime = currentTime
        for (clock in info.clocks) {
            val time = clock.time.toLong() * 1000
            // The clock whose interaction paused the video is not scheduled again
            if (clock.smartTV && time > currentTime + 1000 && clock.id != this.lastPausedClockID) {
                // Each scheduled clock gets its own Timer thread.
                val timer = Timer("SettingUp", false)
                val diffTime = time - currentTime

                // The returned TimerTask is kept in timerList so removeAllTimers can cancel it.
                val task = timer.schedule(diffTime) {
                    val activity = context as? Activity
                    activity?.runOnUiThread {
                        val options = InteractionOptions(clock.timeToStay, clock.isPause, clock.close_post_interaction)
                        displayInteraction(clock.id, clock.module, options)
                    }
                }
                this.timerList.add(task)
            }
        }

    }

    /**
     * Picks the smartTV injection with the largest timestamp, in seconds. With timestamp 1000,
     * timeToStay 60 and now 1030, 30 seconds remain and it is shown for 30 s; five or fewer
     * remaining seconds, or a timestamp of zero or less, shows nothing. An empty list yields no
     * candidate.
     */
    internal fun handlePreviousInjections() {
        channelInfo?.let { c ->
            c.injections?.let { injections ->
                injections.filter { it.smartTV }.maxBy { it.injection_timestamp }?.let {
                    if (it.injection_timestamp <= 0) {
                        return
                    }
                    val injectionEndDate = it.injection_timestamp + it.timeToStay
                    val diffTimestamp = injectionEndDate - (System.currentTimeMillis() / 1000)
                    if (diffTimestamp > 5) {
                        val options = InteractionOptions(
                            diffTimestamp.toInt(),
                            it.isPause,
                            it.close_post_interaction
                        )
                        displayInteraction(it.id, it.module, options)
                    }
                }
            }
        }
    }


    /**
     * Three paths: a shown interaction is closed and the new one follows after 600 ms; during a
     * close animation the request is retried once after two seconds; otherwise it is shown at
     * once.
     */
    internal fun displayInteraction(
        id: String,
        type: String,
        options: InteractionOptions,
        isRetry: Boolean = false
    ) {
        if (currentInteraction != null) {
            closeInteraction(currentInteraction!!)
            // didClose true resumes a paused video without scheduling an auto-close for the view
            // that is already going away.
            handleInteractionCompleted(true)

            val timer = Timer("SettingUp", false)
            timer.schedule(600) {
                val activity = context as? Activity
                activity?.runOnUiThread {
                    // If the close animation is still running after 600 ms,
                    // completeDisplayInteraction sees animating and drops the request.
                    completeDisplayInteraction(id, type, options)
                }
            }
        } else if (animating) {
            // The retry passes isRetry true, so a second busy animation drops the request, while
            // an interaction showing at that moment still goes through the close-and-replace path.
            if (!isRetry) {
                val timer = Timer("AnimationWaiting", false)
                timer.schedule(2000) {
                    val activity = context as? Activity
                    activity?.runOnUiThread {
                        displayInteraction(id, type, options, true)
                    }
                }
            }
        } else {
            completeDisplayInteraction(id, type, options)
        }
    }

    /**
     * Checks again because it runs after delays, by which time another interaction may be showing.
     * Polls and ratings come from the cached channelInfo by id, trivia is fetched from the
     * service, and any other type is ignored.
     */
    internal fun completeDisplayInteraction(id: String, type: String, options: InteractionOptions) {
        if (currentInteraction != null || animating) {
            return
        }
        when (type) {
            "poll", "polls" -> {
                channelInfo?.polls?.firstOrNull { it.id == id }?.let { p ->
                    this.displayPoll(p, options.time)
                    // An answer already recorded for this poll in the user's map means the video
                    // is not paused and auto-close can start at once.
                    val didAnswer = user?.polls?.containsKey(p.id) ?: false
                    handleInteractionStart(
                        options.pause,
                        options.closeAfter,
                        didAnswer,
                        p.autoCloseTime,
                        id
                    )
                }
            }
            "rating" -> {
                channelInfo?.ratings?.firstOrNull { it.id == id }?.let { r ->
                    this.displayRating(r, options.time)
                    val didAnswer = user?.ratings?.containsKey(r.id) ?: false
                    handleInteractionStart(
                        options.pause,
                        options.closeAfter,
                        didAnswer,
                        r.autoCloseTime,
                        id
                    )
                }
            }
            "quiz" -> {
                // Without a token from the user or preferences the trivia is never requested and
                // nothing is shown.
                val token = user?.token ?: preferences.userToken
                token?.let { t ->
                    serviceManager.getTriviaQuestion(
                        id,
                        t,
                        channelID,
                        broadcaster
                    ) { response, error ->
                        response?.let { trivia ->
                            channelInfo?.trivias?.firstOrNull { it.id == id }?.prizes?.let {
                                // Prizes from the cached channel trivia replace the fetched ones
                                // only when the cached list has entries.
                                if (it.isNotEmpty()) {
                                    trivia.question.prizes = it
                                }
                            }

                            val activity = context as? Activity
                            activity?.runOnUiThread {
                                // Rechecked on the UI thread because the response arrives after a
                                // network round trip.
                                if (currentInteraction != null || animating) {
                                    return@runOnUiThread
                                }
                                this.displayTrivia(trivia, options.time)
                                handleInteractionStart(
                                    options.pause,
                                    options.closeAfter,
                                    trivia.answer != null,
                                    trivia.question.autoCloseTime,
                                    id
                                )
                            }
                        } ?: kotlin.run {
                            Log.e(this.javaClass.simpleName, "Failed to get trivia information")
                        }
                    }
                }
            }
            else -> {
            }
        }

    }

    /**
     * The video is paused only when the interaction asks for it and the user has not answered. An
     * already answered interaction that closes after answering completes straight away, which
     * schedules its auto-close after autocloseTime seconds.
     */
    internal fun handleInteractionStart(
        pause: Boolean,
        closeAfter: Boolean,
        didAnswer: Boolean,
        autocloseTime: Int,
        id: String
    ) {
        if (pause && !didAnswer) {
            this.listener?.overlayRequestedPause()
            this.lastPausedClockID = id
        }
        this.didPauseVideo = pause && !didAnswer
        this.willAutoClose = closeAfter
        this.autocloseTime = autocloseTime

        if (didAnswer && willAutoClose) {
            handleInteractionCompleted()
        }
    }

    /**
     * Uses the host's custom poll view when layoutListener supplies one, otherwise the default
     * view; it passes any earlier answer, slides the view in, makes it current and asks the host
     * to focus its main button.
     */
    internal fun displayPoll(poll: Poll, time: Int) {
        Log.d(this.javaClass.simpleName, "Showing POLL ${poll.name}")

        val previousAnswer = user?.polls?.get(poll.id)

        val pollView = this.layoutListener?.customPollView() ?: ITGPollView(context, false)
        pollView.configure(poll, previousAnswer, time)
        pollView.listener = this

        this.findViewById<LinearLayout>(R.id.container).addView(pollView)

        // FROM_BOTTOM slides up; every other animation type slides in from the side.
        val animationID = when (this.animationType) {
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val animation = AnimationUtils.loadAnimation(context, animationID)
        pollView.setAnimation(animation)

        pollView.startAnimation(animation)
        pollView.startFocus()

        this.currentInteraction = pollView
        this.listener?.overlayRequestedFocus(pollView.findViewById<LinearLayout>(R.id.mainButton))
    }

    /**
     * Same steps as displayPoll, with the user's earlier rating answer passed to the view.
     */
    internal fun displayRating(rating: Rating, time: Int) {
        Log.d(this.javaClass.simpleName, "Showing RATING ${rating.name}")

        val previousAnswer = user?.ratings?.get(rating.id)

        val ratingView = this.layoutListener?.customRatingView() ?: ITGRatingView(context, false)
        ratingView.configure(rating, previousAnswer, time)
        ratingView.listener = this

        this.findViewById<LinearLayout>(R.id.container).addView(ratingView)

        val animationID = when (this.animationType) {
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val animation = AnimationUtils.loadAnimation(context, animationID)
        ratingView.setAnimation(animation)

        ratingView.startAnimation(animation)
        ratingView.startFocus()

        this.currentInteraction = ratingView
        this.listener?.overlayRequestedFocus(ratingView.findViewById<LinearLayout>(R.id.mainButton))
    }

    /**
     * Same steps as displayPoll; the answered state comes from the fetched trivia, so no earlier
     * answer is passed here.
     */
    internal fun displayTrivia(trivia: Trivia, time: Int) {
        Log.d(this.javaClass.simpleName, "Showing TRIVIA ${trivia.question.question}")

        val triviaView = this.layoutListener?.customTriviaView() ?: ITGTriviaView(context, false)
        triviaView.configure(trivia, time)
        triviaView.listener = this

        this.findViewById<LinearLayout>(R.id.container).addView(triviaView)

        val animationID = when (this.animationType) {
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val animation = AnimationUtils.loadAnimation(context, animationID)
        triviaView.setAnimation(animation)

        triviaView.startAnimation(animation)
        triviaView.startFocus()

        this.currentInteraction = triviaView
        this.listener?.overlayRequestedFocus(triviaView.findViewById<LinearLayout>(R.id.mainButton))

    }

    /**
     * Does nothing, not even completion, without a stored token. Completion runs right after the
     * request is sent, not when the response comes back.
     */
    override fun didSelectPollAnswer(answer: String, pollID: String) {
        val token = preferences.userToken
        token?.let { t ->
            serviceManager.answerPoll(
                t,
                channelID,
                broadcaster,
                pollID,
                answer
            ) { response, error ->
                response?.answer?.let {
                    if (it.isAnswered) {
                        // A copy of the map gets the new answer and then replaces the user's map,
                        // so the next display of this poll shows it as answered.
                        val pollDict = user?.polls?.toMutableMap() ?: mutableMapOf()
                        pollDict[pollID] = answer
                        this@ITGOverlayView.user?.polls = pollDict
                    } else {
                        Log.e(this.javaClass.simpleName, "Failed to answer poll")
                    }
                } ?: kotlin.run {
                    Log.e(this.javaClass.simpleName, "Failed to answer poll")
                }
            }
            handleInteractionCompleted()
        }
    }

    override fun didSelectRatingAnswer(answer: Int, ratingID: String) {
        val token = preferences.userToken
        token?.let { t ->
            serviceManager.answerRating(
                t,
                channelID,
                broadcaster,
                ratingID,
                answer
            ) { response, error ->
                response?.answer?.let {
                    if (it.isAnswered) {
                        val ratingDict = user?.ratings?.toMutableMap() ?: mutableMapOf()
                        // Ratings are kept as strings in the user's answer map.
                        ratingDict[ratingID] = answer.toString()
                        this@ITGOverlayView.user?.ratings = ratingDict
                    } else {
                        Log.e(this.javaClass.simpleName, "Failed to answer rating")
                    }
                } ?: kotlin.run {
                    Log.e(this.javaClass.simpleName, "Failed to answer rating")
                }
            }
            handleInteractionCompleted()
        }
    }

    override fun didSelectTriviaAnswer(answer: String, triviaID: String) {
        val token = preferences.userToken
        token?.let { t ->
            serviceManager.answerTrivia(
                t,
                channelID,
                broadcaster,
                triviaID,
                answer
            ) { response, error ->
                response?.answer?.let {
                    // The result reaches the view only if a trivia view is still current when the
                    // response arrives.
                    val triviaView = (currentInteraction as? ITGTriviaView)
                    triviaView?.didGetAnswerResult(it)
                } ?: kotlin.run {
                    Log.e(this.javaClass.simpleName, "Failed to answer trivia")
                }
            }
            handleInteractionCompleted()
        }
    }

    override fun didEndPoll() {
        handleInteractionCompleted()
    }

    /**
     * The cast throws if the view does not implement ITGInteraction. The close releases focus,
     * sends the view's analytics, slides it out with fillAfter so it stays hidden at the end, and
     * removes it once the animation duration has passed.
     */
    override fun closeInteraction(view: ViewGroup) {
        animating = true
        (view as ITGInteraction).setIsClosing()

        this.listener?.overlayReleasedFocus()

        this.sendAnalyticsEvent(view.getAnalyticsInfo())

        val animationID = when (this.animationType) {
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_bottom_out
            else -> R.anim.slide_right_out
        }
        val animation = AnimationUtils.loadAnimation(context, animationID)
        animation.fillAfter = true
        view.setAnimation(animation)

        view.startAnimation(animation)
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the UI thread.
        Handler().postDelayed({
            (this.findViewById(R.id.container) as LinearLayout).removeView(view)
            animating = false
        }, animation.duration)

        // Cleared immediately rather than after the animation, so isDisplayingInteraction turns
        // false as soon as the close starts; two views with null tags count as a match.
        if (currentInteraction?.tag == view.tag) {
            currentInteraction = null
        }

        willAutoClose = false
        if (didPauseVideo) {
            didPauseVideo = false
            this.listener?.overlayRequestedPlay()
        }
    }

    /**
     * Resumes a paused video, then, if auto-close is pending and didClose is false, closes the
     * current view after autocloseTime seconds (5 gives 5000 ms). The captured tag keeps the timer
     * from closing a different interaction shown in the meantime.
     */
    internal fun handleInteractionCompleted(didClose: Boolean = false) {
        if (didPauseVideo) {
            didPauseVideo = false
            this.listener?.overlayRequestedPlay()
        }
        if (willAutoClose) {
            willAutoClose = false
            val tag = currentInteraction?.tag

            if (!didClose) {
                val timer = Timer("AutoClose", false)
                timer.schedule((autocloseTime * 1000).toLong()) {
                    val activity = context as? Activity
                    activity?.runOnUiThread {
                        currentInteraction?.let {
                            if (it.tag == tag) {
                                closeInteraction(it)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports a module with no submodule, marked as answered.
     */
    fun sendAnalyticsEventSimple(module: String) {
        sendAnalyticsEvent(AnalyticsInfo(module, null, true))
    }

    /**
     * Sent only when both the channel name and a token are known; otherwise the event is dropped
     * without a log.
     */
    fun sendAnalyticsEvent(info: AnalyticsInfo) {
        val token = user?.token ?: preferences.userToken
        channelInfo?.name?.let { cName ->
            token?.let { t ->
                this.serviceManager.analytics(
                    context,
                    t,
                    cName,
                    broadcaster,
                    info.module,
                    info.submodule,
                    info.didAnswer
                )
            }
        }
    }

    /**
     * Pushes fresh poll or rating data into the showing view when an entry has the same id; trivia
     * and views with no match are left unchanged.
     */
    internal fun updatedInfo(polls: List<Poll>?, ratings: List<Rating>?) {
        if (this.currentInteraction == null) {
            return
        }

        val updatedInteraction = currentInteraction
        when (updatedInteraction) {
            is ITGPollView -> {
                polls?.let { polls ->
                    val updatedPoll = polls.firstOrNull { it.id == updatedInteraction.poll?.id }
                    updatedPoll?.let {
                        updatedInteraction.updateInfo(it)
                    }
                }
            }
            is ITGRatingView -> {
                ratings?.let { ratings ->
                    val updatedRating = ratings.firstOrNull { it.id == updatedInteraction.rating?.id }
                    updatedRating?.let {
                        updatedInteraction.updateInfo(it)
                    }
                }
            }
        }
    }

    /**
     * Ends the shown poll only when its id matches the stopped one; other interaction types ignore
     * the event.
     */
    internal fun didClose(pollID: String) {
        if (this.currentInteraction == null) {
            return
        }

        when (currentInteraction) {
            is ITGPollView -> {
                val interaction = currentInteraction as ITGPollView
                if (interaction.poll?.id == pollID) {
                    interaction.didClosePoll()
                }
            }
            else -> {}
        }

    }


    // Sockets

    private var socket: Socket? = null

    /**
     * Disconnecting on detach stops socket events from reaching a view that is no longer on
     * screen.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        socket?.disconnect()
    }

    /**
     * Every handler is registered before connect is called, so the connect event already finds the
     * room-join handler. Handlers run off the UI thread, which is why each display goes through
     * runOnUiThread.
     */
    internal fun startSockets() {
        val options = IO.Options()
        SocketSSL.set(options)
        // The client tries a websocket first and falls back to HTTP long polling.
        options.transports = arrayOf("websocket", "polling")

        val url = "https://api-dev.interactive-tv.example:6801"
        this.socket = IO.socket(url, options)

        this.socket?.on(Socket.EVENT_CONNECT) {
            Log.d("ITG", "Socket connected")
            // Joins the channel's room so this client receives that channel's injection and update
            // events.
            this.socket?.emit("join_room", "CH_$channelID")
        }?.on(Socket.EVENT_DISCONNECT) {
            Log.d("ITG", "Socket disconnect")
        }?.on("injectPoll") {
            Log.d("ITG", "Injecting poll")
            if (channelInfo == null) {
                return@on
            }
            (it?.firstOrNull() as? JSONObject)?.let { data ->
                val pollJSON = data.optJSONObject("poll").toString()
                val poll = Gson().fromJson(pollJSON, Poll::class.java) ?: return@on

                val smartTV: Boolean = data.optBoolean("smartTV")
                if (!smartTV) {
                    return@on
                }
                val questionType = poll.questionType ?: return@on
                if (questionType != "poll") {
                    return@on
                }

                val autoclose = data.optBoolean("close_post_interaction")
                // Defaults to 30 seconds when timeToStay is absent; injected interactions never
                // ask to pause the video.
                val time: Int = data.optInt("timeToStay", 30)

                val options = InteractionOptions(time, false, autoclose)

                channelInfo?.let {
                    // Replaces a cached poll with the same id or appends a new one, so
                    // completeDisplayInteraction finds the injected poll by id.
                    val newPolls = ArrayList(it.polls)
                    val pollIndex = newPolls.indexOfFirst { p -> p.id == poll.id }
                    if (pollIndex >= 0 && pollIndex < newPolls.size) {
                        newPolls[pollIndex] = poll
                    } else {
                        newPolls.add(poll)
                    }
                    it.polls = newPolls
                }
                val activity = context as? Activity
                activity?.runOnUiThread {
                    displayInteraction(poll.id, "poll", options)
                }

            } ?: return@on
        }?.on("injectRating") { args ->
            Log.d("ITG", "Injecting rating")
            if (this.channelInfo == null) {
                return@on
            }

            (args?.firstOrNull() as? JSONObject)?.let { data ->
                val ratingJSON = data.optJSONObject("rating").toString()
                val rating: Rating = Gson().fromJson(ratingJSON, Rating::class.java) ?: return@on

                val smartTV: Boolean = data.optBoolean("smartTV")
                if (!smartTV) {
                    return@on
                }

                val autoclose = data.optBoolean("close_post_interaction")
                val time: Int = data.optInt("timeToStay", 30)

                val options = InteractionOptions(time, false, autoclose)


                channelInfo?.let {
                    val newRatings = ArrayList(it.ratings)
                    val ratingIndex = newRatings.indexOfFirst { r -> r.id == rating.id }
                    if (ratingIndex >= 0 && ratingIndex < newRatings.size) {
                        // Keeps the totals and average of the cached rating, so an injection does
                        // not reset the figures already shown.
                        val previousRating = newRatings[ratingIndex]
                        rating.totalPeople = previousRating.totalPeople
                        rating.totalPoints = previousRating.totalPoints
                        rating.averageRate = previousRating.averageRate
                        rating.expoints = previousRating.expoints
                        newRatings[ratingIndex] = rating
                    } else {
                        newRatings.add(rating)
                    }
                    it.ratings = newRatings
                }
                val activity = context as? Activity
                activity?.runOnUiThread {
                    displayInteraction(rating.id, "rating", options)
                }

            } ?: return@on
        }?.on("injectQuiz") {
            Log.d("ITG", "Injecting trivia")
            if (channelInfo == null) {
                return@on
            }
            (it?.firstOrNull() as? JSONObject)?.let { data ->
                val triviaID: String? = data.optString("id")

                val smartTV: Boolean = data.optBoolean("smartTV")
                if (!smartTV) {
                    return@on
                }

                val autoclose = data.optBoolean("close_post_interaction")
                val time: Int = data.optInt("timeToStay", 30)

                val options = InteractionOptions(time, false, autoclose)

                triviaID?.let { id ->
                    val activity = context as? Activity
                    activity?.runOnUiThread {
                        displayInteraction(id, "quiz", options)
                    }
                }

            }
        }?.on("streamerInfo") {
            if (channelInfo == null) {
                return@on
            }
            // Both lists are optional; Gson needs the TypeToken to build generic lists, and the UI
            // is touched only when at least one list parsed.
            val streamerInfo = (it?.firstOrNull() as? JSONObject)?.optJSONObject("streamerInfo")
            streamerInfo?.let { data ->
                val pollsData = data.optJSONArray("polls")?.toString()
                val ratingsData = data.optJSONArray("ratings")?.toString()
                var polls: List<Poll>? = null
                var ratings: List<Rating>? = null
                val gson = Gson()
                pollsData?.let {
                    val pollListType = object : TypeToken<List<Poll>>() {}.type
                    polls = gson.fromJson<List<Poll>>(pollsData, pollListType)
                }
                ratingsData?.let {
                    val ratingListType = object : TypeToken<List<Rating>>() {}.type
                    ratings = gson.fromJson<List<Rating>>(ratingsData, ratingListType)
                }

                if (polls != null || ratings != null) {
                    val activity = context as? Activity
                    activity?.runOnUiThread {
                        updatedInfo(polls, ratings)
                    }
                }

            }
        }?.on("stop_poll") {
            // The poll id sits in a nested object under poll, then _id, then the key shown below.
            val data = it?.firstOrNull() as? JSONObject
            data?.let { item ->
                val pollID =
                    item.optJSONObject("poll")?.optJSONObject("_id")?.optString("\$id")
                pollID?.let { id ->
                    val activity = context as? Activity
                    activity?.runOnUiThread {
                        didClose(id)
                    }
                }
            }
        }?.on("event") {
        }?.on("message") {
        }?.on(Socket.EVENT_CONNECT_ERROR) {
            Log.e("ITG", "Error on socket connection")
        }

        this.socket?.connect()
    }

    /**
     * Callbacks the host implements to pause and resume playback and to give focus to or take it
     * back from the overlay.
     */
    interface ITGOverlayListener {
        fun overlayRequestedPause()
        fun overlayRequestedPlay()
        fun overlayRequestedFocus(focusView: View)
        fun overlayReleasedFocus()
    }

    /**
     * Lets the host supply custom interaction views; returning null makes the overlay use its
     * default views.
     */
    interface ITGLayoutListener {
        fun customPollView(): ITGPollView?
        fun customRatingView(): ITGRatingView?
        fun customTriviaView(): ITGTriviaView?
    }

}
