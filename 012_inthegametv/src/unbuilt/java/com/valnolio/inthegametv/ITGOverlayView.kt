/*
 * Overlays interactive content (polls, predictions, ratings, trivia, wikis and prediction-result
 * notices) on a playing video and keeps it in step with playback time and with server pushes.
 * load() stores the channel settings, signs the user in, fetches the channel content and opens a
 * socket; the host then reports playback through videoPlaying/videoPaused, which schedule the
 * channel's timed clocks. Every path that shows content goes through displayInteraction, which
 * keeps at most one interaction in the container, waiting for a running close animation or
 * replacing the open interaction. Answer callbacks from the child views post to the service
 * manager and record the answers locally. The host player is asked to pause, play or move focus
 * through ITGOverlayListener.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.android.synthetic.main.view_itg_overlay.view.*
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlin.math.abs

class ITGOverlayView : LinearLayout, ITGPollView.PollAnswerListener, ITGRatingView.RatingAnswerListener, ITGTriviaView.TriviaAnswerListener, ITGNotice.NoticeListener, ITGWikiView.WikiListener {

    /**
     * Wraps the remote calls (register, login, channel info, answers, trivia, analytics); load()
     * switches it to dev mode before any request is made.
     */
    private val serviceManager = ITGServiceManager()
    /**
     * Holds the persisted user token; it is a val, so each constructor has to assign it.
     */
    private val preferences: ITGPreferences

    private var language = "en"
    private var broadcaster = ""
    private var devMode = false
    private var channelID = ""
    private var userBroadcasterForeignID: String? = null
    private var userInitialName: String? = null

    internal var isPlaying = false

    private var user: User? = null
    internal var channelInfo: StreamerInfo? = null

    /**
     * These four lists are replaced wholesale by getChannelInfo; lookups by id in
     * completeDisplayInteraction and handlePredictionWin find nothing until the first fetch has
     * arrived.
     */
    internal var polls = arrayListOf<Poll>()
    internal var predictions = arrayListOf<Poll>()
    internal var ratings = arrayListOf<Rating>()
    internal var wikis = arrayListOf<Wiki>()
    /**
     * Answer per poll id, for both polls and predictions. A present key makes a repeat display
     * count as already answered, so the video is not paused again.
     */
    private var pollAnswers = mutableMapOf<String, String>()
    private var ratingAnswers = mutableMapOf<String, String>()
    /**
     * Keyed by "<pollID>_____<channel id>". didSelectPollAnswer writes this form and
     * handlePredictionWin rebuilds it, so both must keep the same separator.
     */
    private var predictionResults = mutableMapOf<String, PredictionResult>()
    /**
     * Running credit total shown by trivia views and notices; it grows with correct trivia answers
     * and won predictions.
     */
    private var totalCredits = 0.0

    /**
     * The one interaction view currently in the container, or null; closeInteraction clears it
     * only when the tags match.
     */
    internal var currentInteraction: ViewGroup? = null
    private var currentNotice: ViewGroup? = null

    /**
     * TimerTasks created by scheduleContent for future clocks; removeAllTimers cancels and drops
     * them all.
     */
    internal var timerList = arrayListOf<TimerTask>()
    /**
     * lastClockRefreshTime is the playback position (ms) and lastClockRefreshTimeStamp the
     * wall-clock time (ms) when the timers were last scheduled; together they let videoPlaying
     * predict the current position.
     */
    internal var lastClockRefreshTime = 0L
    internal var lastClockRefreshTimeStamp = 0L
    /**
     * Id of the clock whose display last asked the player to pause, so a later reschedule does not
     * set it up again.
     */
    private var lastPausedClockID: String? = null

    /**
     * Handed from handlePredictionWin to the "notice" branch of completeDisplayInteraction, which
     * consumes it and sets it back to null.
     */
    private var noticeInfo: NoticeInfo? = null

    var backCallback: OnBackPressedCallback? = null
    var listener: ITGOverlayListener? = null
    /**
     * Allows consumers to overwrite the views used in the module
     */
    var layoutListener: ITGLayoutListener? = null

    /** Set here the desired animation type allowed values are FROM_RIGHT (default) and FROM_BOTTOM
     * @see ITGAnimationType*/
    var animationType = ITGAnimationType.FROM_RIGHT

    /** If set to **false** will not show Prediction Notices on the sides of the screen */
    var showNotices = true

    /**
     * A list of the exact positions of the popup that will be shown. Note that this refers to the number of total answers given
     */
    var infoPopupFrequencySequence: List<Int> = arrayListOf(1,5,10,15,20,25)
    /**
     * If set to true, winning predictions notices will be shown as in-video PopUps, instead of as side notifications.
     */
    var showNoticeAsActivity = false

    /**
     * didPauseVideo records that this overlay asked for a pause and still owes a play request;
     * willAutoClose and autocloseTime (seconds) drive the delayed close in
     * handleInteractionCompleted.
     */
    private var didPauseVideo = false
    private var willAutoClose = false
    /**
     * True from the start of a close animation until the view is removed; displayInteraction waits
     * while it is set.
     */
    internal var animating = false
    private var autocloseTime = 5
    /**
     * totalAnswers counts successful answers this session; lastPopupAnswerCount is the count at
     * which the account popup was last offered, so it shows once per count.
     */
    private var totalAnswers = 0
    private var lastPopupAnswerCount = 0
    

    private fun initAttrs(attrs: AttributeSet?) {

    }

    /**
     * Each constructor builds the preferences and inflates the overlay layout into this view, so
     * the container and noticeContainer views exist before any content is shown.
     */
    constructor(context: Context?) : super(context) {
        preferences = ITGPreferences(getContext())
        LayoutInflater.from(getContext()).inflate(R.layout.view_itg_overlay, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        preferences = ITGPreferences(getContext())
        LayoutInflater.from(getContext()).inflate(R.layout.view_itg_overlay, this, true)
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        preferences = ITGPreferences(getContext())
        LayoutInflater.from(getContext()).inflate(R.layout.view_itg_overlay, this, true)
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        preferences = ITGPreferences(getContext())
        LayoutInflater.from(getContext()).inflate(R.layout.view_itg_overlay, this, true)
        initAttrs(attrs)
    }

    /**
     * Load the info of the requested Channel
     * @param channelID unique ID for the channel
     * @param broadcasterName the broadcaster name
     * @param language present your content in the desired language
     * @param devMode production environment : devMode =  false / test environment devMode = true
     * @param userBroadcasterForeignID (optional) the unique user ID in your app
     * @param userInitialName (optional) the initial username for the ITG user
     */
    fun load(channelID: String,
             broadcasterName: String,
             language: String = "en",
             devMode: Boolean = false,
             userBroadcasterForeignID: String? = null,
             userInitialName: String? = null) {
        // Stores the settings first, because the authentication, channel and socket calls below
        // read these fields when they build their requests.
        this.language = language
        this.channelID = channelID
        this.broadcaster = broadcasterName
        this.devMode = devMode
        this.userBroadcasterForeignID = userBroadcasterForeignID
        this.userInitialName = userInitialName

        //FOR DEV ENV
        serviceManager.setDevMode(devMode)

        // Sets a default 30 dp bottom padding on every load, overwriting any earlier
        // setBottomPaddingDp call.
        setBottomPaddingDp(30)

        //Authenticate
        this.authenticate()

        //Get Channel Info
        this.getChannelInfo()

        //Start Sockets for realtime update
        this.startSockets()
    }

    /**
     * Reloads the user and the channel content.
     */
    fun refreshData() {
        Log.d(this.javaClass.simpleName, "Data refresh")
        this.authenticate()
        this.getChannelInfo(true)
    }

    /**
     * Call this function inside your Activity onBackPressed action allows to close the current opened active interaction.
     * @return returns **true** if some interaction has been closed, **false** othervise
     */
    fun handleBackPressIfNeeded(): Boolean {
        // An open interaction is closed before a notice; one back press closes at most one view.
        this.currentInteraction?.let {
            closeInteraction(it)
            return true
        }
        this.currentNotice?.let {
            closeNotice(it)
            return true
        }
        return false
    }

    /**
     * Calling this function returns **true** if there are some active interactions (quiz/polls/wiki)
     */
    fun isDisplayingInteraction(): Boolean {
        return currentInteraction != null
    }

    /** Should be called when the player is paused.
     * Calling this function cancels all scheduled interactions */
    fun videoPaused() {
        removeAllTimers()
    }

    /** Should be called at regular intervals while the video is playing, for scheduling the interactions.
     * Pending timers are only rescheduled when the given time is a second or more away from the expected playback time.
     * The required time should be the current video playback time in milliseconds.*/
    fun videoPlaying(time: Long) {
        // Nothing is scheduled until channel info has arrived.
        val channelInfo = this.channelInfo ?: return

        //Keep the pending timers while the time stays within a second of the expected playback time
        if (timerList.isNotEmpty()) {
            // Compares the reported position with the position predicted from the last scheduling.
            // Example: scheduled at position 60000 ms, 5000 ms of wall time later the host reports
            // 65300, so the difference is 65300 - 60000 - 5000 = 300 and the timers stay; after a
            // seek to 120000 it is 55000 and everything is rescheduled.
            val expectedDifference = time - lastClockRefreshTime - (System.currentTimeMillis() - lastClockRefreshTimeStamp)
            if (abs(expectedDifference) < 1000) return
        }
        // Drops the stale timers before scheduling from the new position, so no clock fires twice.
        removeAllTimers()
        this.scheduleContent(channelInfo, time)
    }

    /** * Use this function if you want the interactions overlay to have a padding at the bottom of the view
     * @param margin sets a bottom padding to the overlay containers
     */
    fun setBottomPaddingDp(margin : Int) {
        // Example: 30 dp at density 2.0 gives 60 px of bottom padding.
        val px = convertDpToPixel(context, margin)
        setPadding(0, 0, 0, px)
    }

    private fun convertDpToPixel(context: Context, dp: Int): Int {
        val resources = context.applicationContext.resources
        val density = resources.displayMetrics.density
        // Rounds to the nearest pixel, e.g. 30 dp at density 1.5 gives 45.
        return Math.round(dp * density)
    }

    internal fun removeAllTimers() {
        // Cancelling keeps tasks that have not fired yet from running; tasks that already ran are
        // not affected.
        timerList.forEach { timer ->
            timer.cancel()
        }
        timerList.clear()
    }

    internal fun authenticate() {
        // With no stored token a new user is registered and its token saved; otherwise the stored
        // token is used to log in. Either failure only logs, leaving user null.
        val token = this.preferences.userToken
        if (token == null) {
            serviceManager.register(broadcaster, userBroadcasterForeignID, userInitialName) { user, _ ->
                if (user != null) {
                    this.setUser(user)
                    this.preferences.userToken = user.token
                    Log.d(this.javaClass.simpleName, "Registered user: ${user.name}")
                } else {
                    Log.e(this.javaClass.simpleName, "User registration failed")
                }
            }
        } else {
            serviceManager.login(token, broadcaster) { user, _ ->
                if (user != null) {
                    this.setUser(user)
                    Log.d(this.javaClass.simpleName, "User login: ${user.name}")
                } else {
                    Log.e(this.javaClass.simpleName, "User login failed")
                }
            }
        }
    }

    internal fun setUser(user: User) {
        this.user = user
        //Answer keys carry a suffix after "_", only the interaction ID before it is kept
        this.ratingAnswers = user.ratings?.mapKeys { it.key.substringBefore("_") }?.toMutableMap() ?: mutableMapOf()
        this.pollAnswers = user.polls?.mapKeys { it.key.substringBefore("_") }?.toMutableMap() ?: mutableMapOf()
        // Prediction result keys are kept whole, unlike the answer keys above, because
        // handlePredictionWin looks them up with the full composite key.
        this.predictionResults = user.predictionsResults?.toMutableMap() ?: mutableMapOf()
        this.totalCredits = user.amount_of_credits_won ?: 0.0
    }

    internal fun getChannelInfo(isRefresh: Boolean = false) {
        // On the first load a still-running injection is shown; on a refresh the open interaction
        // is updated with the new data instead.
        serviceManager.getChannelInfo(channelID, broadcaster) { info, _ ->
            info?.let {
                this.channelInfo = it
                // Copies the lists into new ArrayLists so that later changes here do not touch the
                // lists held by the StreamerInfo.
                this.polls = ArrayList(it.polls)
                this.predictions = ArrayList(it.predictions)
                this.ratings = ArrayList(it.ratings)
                this.wikis = ArrayList(it.wikis)
                if (isRefresh) {
                    updatedInfo(it.polls, it.ratings, it.predictions)
                } else {
                    handlePreviousInjections()
                }
            }
        }
    }

    /*
    *
    * CONTENT HANDLING
    *
    *
     */

    internal fun scheduleContent(info: StreamerInfo, currentTime: Long = 0) {
        // Records the anchor pair that videoPlaying uses to decide whether timers have drifted.
        this.lastClockRefreshTime = currentTime
        this.lastClockRefreshTimeStamp = System.currentTimeMillis()
        info.clocks.forEach { clock ->
            val timeMS = clock.time.toLong() * 1000
            // Keeps only smart-TV clocks more than a second ahead, skipping the clock that last
            // paused the video. Example: at position 60000 ms, a clock at 61 s (61000 ms) is
            // skipped and one at 90 s is scheduled 30000 ms ahead.
            if (clock.smartTV == true && timeMS > currentTime+1000 && clock.id != lastPausedClockID) {
                val timer = Timer("SettingUp", false).schedule(timeMS-currentTime) {
                    // TimerTask bodies run on the timer's own thread, so the display is posted to
                    // the view's UI thread.
                    this@ITGOverlayView.post {
                        this@ITGOverlayView.displayInteraction(clock.id, clock.module,
                                InteractionOptions(clock.timeToStay, clock.isPause, clock.close_post_interaction ?: true))
                    }
                }
                timerList.add(timer)
            }
        }
    }

    internal fun handlePreviousInjections() {
        // Picks the smart-TV injection with the largest timestamp; maxBy gives null when none
        // match, and then nothing is shown.
        val injection = this.channelInfo?.injections?.filter { it.smartTV == true }?.maxBy { it.injection_timestamp }
        injection?.let {
            if (it.injection_timestamp <= 0) return
            val endTime = (it.injection_timestamp + it.timeToStay)
            // Timestamps are compared in seconds. Example: injected at 1000 with timeToStay 30
            // ends at 1030; at 1020 there are 10 seconds left, so it is shown for 10 seconds,
            // while 5 seconds or less shows nothing.
            val timeLeft = endTime - System.currentTimeMillis()/1000
            if (timeLeft > 5) {
                val options = InteractionOptions(timeLeft.toInt(), it.isPause, it.close_post_interaction?: true)
                displayInteraction(it.id, it.module, options)
            }
        }
    }

    /**
     * Displays the interaction on the screen and asking to the consumer to pause the video
     * @param id interaction given ID
     * @param type allowed values "quiz", "poll", "prediction", "rating" and "wiki"
     * @param options additional parameters for interaction
     * @param isRetry (internal) used to confirm if this is a recursive request for displaying an interaction
     * @see InteractionOptions
     */
    internal fun displayInteraction(id: String, type: String, options: InteractionOptions, isRetry: Boolean = false) {
        // Closes the open interaction and completes it with didClose = true, so the player is
        // resumed without scheduling an auto close, then retries after 600 ms as a fresh,
        // non-retry call.
        if (currentInteraction != null) {
            closeInteraction(currentInteraction!!)
            handleInteractionCompleted(true)
            Timer("SettingUp", false).schedule(600) {
                this@ITGOverlayView.post {
                    this@ITGOverlayView.displayInteraction(id, type, options)
                }
            }
        } else if (animating) {
            // While a close animation runs, the request is retried once after 2000 ms; if it is
            // still animating then, the request is dropped.
            if (isRetry) return
            Timer("AnimationWaiting", false).schedule(2000) {
                this@ITGOverlayView.post {
                    this@ITGOverlayView.displayInteraction(id, type, options, true)
                }
            }
        } else {
            completeDisplayInteraction(id, type, options)
        }
    }

    internal fun completeDisplayInteraction(id: String, type: String, options: InteractionOptions) {
        // Checks again so nothing is added while another interaction is open or an animation runs.
        if (currentInteraction != null || animating) return
        when (type) {
            "poll", "polls" -> {
                val poll = polls.firstOrNull { it.id == id }
                if (poll != null) {
                    displayPoll(poll, options.time)
                    val didAnswer = pollAnswers.containsKey(poll.id)
                    handleInteractionStart(options.pause, options.closeAfter, didAnswer, poll.autoCloseTime, id)
                }
            }
            "prediction", "predictions" -> {
                val prediction = predictions.firstOrNull { it.id == id }
                if (prediction != null) {
                    displayPoll(prediction, options.time)
                    // Predictions share pollAnswers with polls, since both are answered through
                    // didSelectPollAnswer.
                    val didAnswer = pollAnswers.containsKey(prediction.id)
                    handleInteractionStart(options.pause, options.closeAfter, didAnswer, prediction.autoCloseTime, id)
                }
            }
            "rating" -> {
                val rating = ratings.firstOrNull { it.id == id }
                if (rating != null) {
                    displayRating(rating, options.time)
                    val didAnswer = ratingAnswers.containsKey(rating.id)
                    handleInteractionStart(options.pause, options.closeAfter, didAnswer, rating.autoCloseTime, id)
                }
            }
            "quiz" -> {
                // Trivia is fetched from the server first, so it appears asynchronously; with no
                // token at all nothing is requested.
                val userToken = this.user?.token ?: this.preferences.userToken
                userToken?.let {
                    serviceManager.getTriviaQuestion(id, it, channelID, broadcaster) { trivia, error ->
                        trivia?.let {
                            this@ITGOverlayView.displayTrivia(it, options.time)
                            // Trivia never auto-closes; the auto-close time is half the display
                            // time using integer division, e.g. 15 seconds gives 7.
                            handleInteractionStart(options.pause, false, false, (options.time/2), id)
                        }
                    }
                }
            }
            "wiki", "wikis" -> {
                val wiki = wikis.firstOrNull { it.id == id }
                if (wiki != null) {
                    displayWiki(wiki, options.time)
                    // Wikis carry no answer state, so they never count as answered and never
                    // auto-close.
                    handleInteractionStart(options.pause, false, false, 5, id)
                }
            }
            "notice" -> {
                noticeInfo?.let {
                    displayWinNoticeAsActivity(it)
                    noticeInfo = null
                    // The notice is treated as already answered, so it never pauses the video, and
                    // it auto-closes 8 seconds after handleInteractionCompleted runs.
                    handleInteractionStart(options.pause, options.closeAfter, true, 8, "")
                }
            }
        }
    }

    internal fun handleInteractionStart(pause: Boolean, closeAfter: Boolean, didAnswer: Boolean, autocloseTime: Int, id: String) {
        // A pause is requested only when the clock asks for it and the user has not answered yet;
        // the id is kept so scheduleContent skips this clock later.
        if (pause && !didAnswer) {
            if (listener != null) {
                listener?.overlayRequestedPause()
            }
            lastPausedClockID = id
        }
        didPauseVideo = pause && !didAnswer
        willAutoClose = closeAfter
        this.autocloseTime = autocloseTime
        // An interaction answered earlier is completed right away, which starts its auto-close
        // timer.
        if (didAnswer && willAutoClose) {
            handleInteractionCompleted()
        }
    }

    internal fun displayPoll(poll: Poll, time: Int) {
        Log.d(this.javaClass.simpleName, "Showing POLL ${poll.name}")
        val previousAnswer = this.pollAnswers[poll.id]
        // A custom view from the layout listener is used when it returns one; otherwise the
        // default poll view is built.
        val pollView = layoutListener?.customPollView()?: ITGPollView(context, false)
        pollView.configure(poll, previousAnswer, time)
        pollView.setListener(this)
        container.addView(pollView)

        // The entry animation follows animationType; every value other than FROM_BOTTOM slides in
        // from the side.
        val animationID = when(this.animationType) {
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val anim = AnimationUtils.loadAnimation(context, animationID)
        pollView.animation = anim
        pollView.startAnimation(anim)

        pollView.startFocus()
        // Set only after the view is in the container, so a back press or a new display can find
        // and close it.
        currentInteraction = pollView
        // Asks the host to move focus to the view's main button, looked up by the R.id.mainButton
        // id.
        listener?.overlayRequestedFocus(pollView.findViewById<LinearLayout>(R.id.mainButton))
    }

    internal fun displayRating(rating: Rating, time: Int) {
        Log.d(this.javaClass.simpleName, "Showing RATING ${rating.name}")
        val previousAnswer = ratingAnswers[rating.id]
        val ratingView = layoutListener?.customRatingView()?: ITGRatingView(context, false)
        ratingView.configure(rating, previousAnswer, time)
        ratingView.setListener(this)
        container.addView(ratingView)

        val animationID = when(this.animationType) {
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val anim = AnimationUtils.loadAnimation(context, animationID)
        ratingView.animation = anim
        ratingView.startAnimation(anim)
        ratingView.startFocus()

        currentInteraction = ratingView
        listener?.overlayRequestedFocus(ratingView.findViewById<LinearLayout>(R.id.mainButton))
    }

    internal fun displayTrivia(trivia: Trivia, time: Int) {
        Log.d(this.javaClass.simpleName, "Showing TRIVIA ${trivia.question.question}")
        val triviaView = layoutListener?.customTriviaView()?: ITGTriviaView(context, false)
        // The view gets the current credit total so it can show the updated score after an answer.
        triviaView.configure(trivia, time, this.totalCredits)
        triviaView.setListener(this)
        container.addView(triviaView)

        val animationID = when(this.animationType) {
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val anim = AnimationUtils.loadAnimation(context, animationID)
        triviaView.animation = anim
        triviaView.startAnimation(anim)
        triviaView.startFocus()

        currentInteraction = triviaView
        listener?.overlayRequestedFocus(triviaView.findViewById<LinearLayout>(R.id.mainButton))
    }

    internal fun displayWiki(wiki: Wiki, time: Int) {
        Log.d(this.javaClass.simpleName, "Showing WIKI ${wiki.name}")
        val wikiView = layoutListener?.customWikiView()?: ITGWikiView(context, false)
        wikiView.configure(wiki, time)
        wikiView.setListener(this)
        container.addView(wikiView)

        val animationID = when(this.animationType) {
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val anim = AnimationUtils.loadAnimation(context, animationID)
        wikiView.animation = anim
        wikiView.startAnimation(anim)
        wikiView.startFocus()

        currentInteraction = wikiView
        listener?.overlayRequestedFocus(wikiView.findViewById<LinearLayout>(R.id.mainButton))
    }

    /*
    *
    * DELEGATE IMPLEMENTATIONS
    *
    *
    * */

    override fun didSelectPollAnswer(answer: String, pollID: String, pollType: String) {
        //CHOSE A POLL ANSWER

        val userToken = this.preferences.userToken
        // With no stored token nothing is sent, and handleInteractionCompleted is not called
        // either.
        userToken?.let {
            serviceManager.answerPoll(it, channelID, broadcaster, pollID, answer) { response, error ->
                val answerResponse = response?.answer
                // The answer is stored and counted only when the server confirms it; otherwise the
                // open poll view, if it is a poll view, shows its error state.
                if (answerResponse != null && answerResponse.isAnswered) {
                    this.pollAnswers[pollID] = answer
                    totalAnswers += 1
                    if (pollType == "prediction") {
                        val prediction = this.predictions.firstOrNull { it.id == pollID }
                        val info = this.channelInfo
                        if (prediction != null && info != null) {
                            // Stores a pending result under the same composite key that
                            // handlePredictionWin rebuilds when the prediction is settled.
                            val resultID = "${pollID}_____${info.id}"
                            val result = PredictionResult(0, answer, "pending")
                            this.predictionResults[resultID] = result
                        }
                    }
                } else {
                    Log.e(this.javaClass.simpleName, "Failed to answer poll")
                    val pollView = this.currentInteraction as? ITGPollView
                    pollView?.showError()
                }
            }
            // Called right after the request is started, not inside its callback, so the player
            // resumes and auto close starts without waiting for the reply.
            handleInteractionCompleted()
        }
    }

    override fun didSelectRatingAnswer(answer: Int, ratingID: String) {
        //CHOSE A RATING ANSWER
        val userToken = this.preferences.userToken
        userToken?.let {
            serviceManager.answerRating(it, channelID, broadcaster, ratingID, answer) { response, error ->
                val answerResponse = response?.answer
                if (answerResponse != null && answerResponse.isAnswered) {
                    // Stored as text so the map has the same value type as the ratings loaded from
                    // the user.
                    this.ratingAnswers[ratingID] = answer.toString()
                    totalAnswers += 1
                } else {
                    Log.e(this.javaClass.simpleName, "Failed to answer rating")
                    val ratingView = this.currentInteraction as? ITGRatingView
                    ratingView?.showError()
                }
            }
            handleInteractionCompleted()
        }
    }

    override fun didSelectTriviaAnswer(answer: String, triviaID: String) {
        //CHOSE A TRIVIA ANSWER
        val userToken = this.preferences.userToken
        userToken?.let {
            serviceManager.answerTrivia(it, channelID, broadcaster, triviaID, answer) { response, error ->
                val answerResponse = response?.answer
                if (answerResponse != null) {
                    val pointsGiven = answerResponse.pointsGiven
                    // Credits are added only for a correct answer that carries points; the result
                    // goes to the view when the open interaction is a trivia view.
                    if (answerResponse.isCorrect && pointsGiven != null) {
                        this.totalCredits += pointsGiven
                    }
                    val triviaView = this.currentInteraction as? ITGTriviaView
                    triviaView?.didGetAnswerResult(answerResponse, this.totalCredits)
                    totalAnswers += 1
                } else {
                    Log.e(this.javaClass.simpleName, "Failed to answer trivia")
                    val triviaView = this.currentInteraction as? ITGTriviaView
                    triviaView?.showError()
                }
            }
            handleInteractionCompleted()
        }
    }

    override fun didEndPoll() {
        // Completing without closing resumes the player and starts the auto-close timer when the
        // clock asked for one.
        handleInteractionCompleted()
    }

    override fun closeInteraction(view: ViewGroup) {
        // Set before the animation so displayInteraction waits until the view has been removed.
        animating = true
        (view as ITGInteraction).setIsClosing()
        // shouldShowAccountPopup also records the answer count, so the popup flag is reported at
        // most once per count.
        listener?.overlayReleasedFocus(shouldShowAccountPopup())

        //Send Analytics
        view.analyticsInfo?.let {
            sendAnalyticsEvent(it)
        }

        val animationID = when(animationType) {
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_bottom_out
            else -> R.anim.slide_right_out
        }
        val anim = AnimationUtils.loadAnimation(context, animationID)
        // fillAfter keeps the view in its end position until it is removed after the animation's
        // duration.
        anim.fillAfter = true
        view.animation = anim
        view.startAnimation(anim)
        android.os.Handler().postDelayed(
            {
                container.removeView(view)
                // Cleared only after removal, which ends the waiting in displayInteraction.
                animating = false
            }, anim.duration)

        // Compared by tag, so closing a view other than the current one leaves currentInteraction
        // alone.
        if (currentInteraction?.tag == view.tag) {
            currentInteraction = null
        }

        // Any pending auto close is cancelled, and a pause requested by this overlay is ended by
        // asking the host to play.
        willAutoClose = false
        if (didPauseVideo) {
            didPauseVideo = false
            listener?.overlayRequestedPlay()
        }
    }

    internal fun handleInteractionCompleted(didClose: Boolean = false) {
        // Resuming the player happens at most once per pause because the flag is cleared here.
        if (didPauseVideo) {
            didPauseVideo = false
            listener?.overlayRequestedPlay()
        }
        if (willAutoClose) {
            willAutoClose = false
            // The tag is captured now so the timer closes only this interaction, not a newer one
            // shown in the meantime.
            val tag = currentInteraction?.tag
            if (!didClose) {
                // Seconds are turned into milliseconds, e.g. an autocloseTime of 5 waits 5000 ms;
                // when didClose is true the view is already closing, so no timer is set.
                Timer("AutoClose", false).schedule(autocloseTime*1000L) {
                    this@ITGOverlayView.post {
                        this@ITGOverlayView.currentInteraction?.let {
                            if (it.tag == tag) {
                                closeInteraction(it)
                            }
                        }
                    }
                }
            }
        }
    }

    fun shouldShowAccountPopup(): Boolean {
        // True only for users whose updated flag is not true, when the answer count is listed in
        // infoPopupFrequencySequence and was not already offered. Example: with the default list,
        // reaching 5 answers gives true once and a second call at 5 gives false.
        val showPopup = this.user?.updated != true  &&
                totalAnswers != lastPopupAnswerCount &&
                totalAnswers in infoPopupFrequencySequence
        if (showPopup) lastPopupAnswerCount = totalAnswers
        return showPopup
    }

    // ANALYTICS
    fun sendAnalyticsEventSimple(module: String) {
        // Sends an analytics event marked as answered with no submodule.
        sendAnalyticsEvent(AnalyticsInfo(module,null,true))
    }

    fun sendAnalyticsEvent(info: AnalyticsInfo) {
        // The event is sent only when a token exists and channel info with a name has been loaded;
        // otherwise it is dropped without notice.
        val userToken = this.user?.token ?: this.preferences.userToken
        userToken?.let { token ->
            channelInfo?.name?.let { username ->
                this@ITGOverlayView.serviceManager.analytics(
                    context,
                    token,
                    username,
                    broadcaster,
                    info.module,
                    info.submodule,
                    info.didAnswer
                )
            }
        }
    }

    /*
    *
    * UPDATES
    *
    * */

    internal fun updatedInfo(polls: List<Poll>?, ratings: List<Rating>?, predictions: List<Poll>?) {
        // Only an open poll or rating view is updated; polls are searched before predictions
        // because both use ITGPollView.
        val interaction = this.currentInteraction ?: return
        if (interaction is ITGPollView) {
            val refID = interaction.poll?.id
            polls?.firstOrNull { it.id == refID }?.let {
                interaction.updateInfo(it)
                return
            }
            predictions?.firstOrNull { it.id == refID }?.let {
                interaction.updateInfo(it)
                return
            }
        } else if (interaction is ITGRatingView) {
            val refID = interaction.rating?.id
            ratings?.firstOrNull { it.id == refID }?.let {
                interaction.updateInfo(it)
                return
            }
        }
    }

    internal fun didClose(pollID: String) {
        val interaction = this.currentInteraction ?: return
        if (interaction is ITGPollView) {
            val refID = interaction.poll?.id
            // Stops the open poll only when the id matches; a stop for any other poll is ignored.
            if (refID == pollID) {
                interaction.didClosePoll()
            }
        }
    }

    /*
    *
    * PREDICTION WINS
    *
    * */

    internal fun handlePredictionWin(winObj: PredictionWin) {
        Log.d("PREDICTION WIN", "handle result")
        // A win for a prediction not in the loaded list, or one the user never answered here, is
        // ignored.
        val prediction = this.predictions.firstOrNull { it.id == winObj.pollID } ?: return
        val userAnswer = this.channelInfo?.id?.let {
            val resultID = "${winObj.pollID}_____$it"
            this.predictionResults[resultID]
        }
        userAnswer?.let {
            // The user wins when the stored answer equals the winning answer; credits are added
            // before the showNotices check, so the total updates even when notices are hidden.
            val didWin = it.answer == winObj.answer
            if (didWin) {
                this.totalCredits += winObj.winAmount
            }
            if (!showNotices) return

            if (showNoticeAsActivity) {
                // The notice info is stored first because the "notice" branch reads it later; this
                // display can replace an open interaction.
                noticeInfo = NoticeInfo(winObj, prediction, didWin, it.answer)

                //Inject Notice as Activity
                this.displayInteraction("","notice", InteractionOptions(10,false,true))
            } else {
                this.displayWinNotice(winObj, prediction, didWin, it.answer)
            }
        }
    }

    internal fun displayWinNotice(result: PredictionWin, prediction: Poll, didWin: Boolean, userAnswer: String) {
        if (!showNotices) return
        Log.d(this.javaClass.simpleName, "Showing Notice")
        // Only one side notice is shown; an older one is removed at once without an animation.
        this.currentNotice?.let {
            noticeContainer.removeView(it)
        }
        val noticeView = layoutListener?.customNoticeView()?: ITGNotice(context, false)
        noticeView.configure(result, prediction, didWin, this.totalCredits, userAnswer)
        noticeView.setListener(this)
        noticeContainer.addView(noticeView)

        val anim = AnimationUtils.loadAnimation(context, R.anim.slide_left_in)
        noticeView.animation = anim
        noticeView.startAnimation(anim)
        this.currentNotice = noticeView
        // Closes after 10 seconds; if the user already closed it, closeNotice finds no parent and
        // does nothing.
        android.os.Handler().postDelayed(
                {
                    this@ITGOverlayView.closeNotice(noticeView)
                }, 10000)
    }

    internal fun displayWinNoticeAsActivity(info: NoticeInfo) {
        Log.d(this.javaClass.simpleName, "Showing Notice")
        val noticeView = layoutListener?.customNoticeView()?: ITGNotice(context, false)
        noticeView.configure(info.result, info.prediction, info.didWin, this.totalCredits, info.userAnswer)
        noticeView.setListener(this)
        container.addView(noticeView)

        val animationID = when(this.animationType) {
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val anim = AnimationUtils.loadAnimation(context, animationID)
        noticeView.animation = anim
        noticeView.startAnimation(anim)
        // Focus goes to the close button, since a notice has no main button.
        noticeView.findViewById<ImageButton>(R.id.closeButton).requestFocus()

        currentInteraction = noticeView
        listener?.overlayRequestedFocus(noticeView.findViewById<ImageButton>(R.id.closeButton))
    }

    internal fun closeNotice(view: ViewGroup) {
        // currentNotice is cleared only when it is this view, so a newer notice stays tracked.
        if (this.currentNotice == view) {
            this.currentNotice = null
        }
        // A view that was already removed or lives in the main container is not animated again.
        if (view.parent != this.noticeContainer) return
        val anim = AnimationUtils.loadAnimation(context, R.anim.slide_right_out)
        anim.fillAfter = true
        view.animation = anim
        view.startAnimation(anim)
        android.os.Handler().postDelayed(
                {
                    noticeContainer.removeView(view)
                }, anim.duration)
    }

    override fun noticeCloseTap(view: ViewGroup) {
        // Notices shown as activities live in the main container and close like interactions, so
        // the paused-player state and focus are released; side notices only slide out.
        if (showNoticeAsActivity) {
            closeInteraction(view)
        } else {
            closeNotice(view)
        }
    }

    /*
    *
    * SOCKETS
    *
    *
    * */

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Disconnects when the view leaves the window; this handler does not stop pending timers.
        socket?.disconnect()
    }

    /**
     * Created in startSockets; each load() call builds a new socket and replaces this reference.
     */
    private var socket: Socket? = null
    internal fun startSockets() {
        val ops = IO.Options()
        SocketSSL.set(ops)
        // WebSocket is listed before polling as the transport to try.
        ops.transports = arrayOf(io.socket.engineio.client.transports.WebSocket.NAME, io.socket.engineio.client.transports.Polling.NAME)

        socket = IO.socket("https://api-dev.sockets.example:6801", ops)
        socket!!.on(Socket.EVENT_CONNECT) {
            Log.d("ITG", "Socket connected")
            // Joins the channel's room each time the connect event fires, so the live events below
            // are received for this channel.
            socket?.emit("join_room", "CH_${channelID}")
        }.on(Socket.EVENT_DISCONNECT) {
            Log.d("ITG", "Socket disconnected")
        }
        .on("injectPoll") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            // Missing fields fall back to the opt defaults: 0 seconds to stay, no pause, and close
            // after interaction true; the module defaults to "poll".
            val options = InteractionOptions(data.optInt("timeToStay"), data.optBoolean("pause"), data.optBoolean("close_post_interaction", true))
            // Socket callbacks do not run on the UI thread, so the display is posted to it.
            this.post { this.displayInteraction(data.optString("id"), data.optString("module", "poll"), options) }
        }
        .on("injectRating") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val options = InteractionOptions(data.optInt("timeToStay"), data.optBoolean("pause"), data.optBoolean("close_post_interaction", true))
            this.post { this.displayInteraction(data.optString("id"), "rating", options) }
        }
        .on("injectQuiz") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val options = InteractionOptions(data.optInt("timeToStay"), data.optBoolean("pause"), data.optBoolean("close_post_interaction", true))
            this.post { this.displayInteraction(data.optString("id"), "quiz", options) }
        }
        .on("injectWiki") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val options = InteractionOptions(data.optInt("timeToStay"), data.optBoolean("pause"), data.optBoolean("close_post_interaction", true))
            this.post { this.displayInteraction(data.optString("id"), "wiki", options) }
        }
        .on("streamerInfo") {
            // Refetches the channel so the open poll or rating view shows the new data.
            this.getChannelInfo(true)
        }
        .on("stop_poll") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            this.post { this.didClose(data.optString("id")) }
        }
        .on("pollWin") { args ->
            val data = args.firstOrNull() ?: return@on
            // The payload is turned back into JSON text and parsed with Gson into a PredictionWin
            // before it is handled on the UI thread.
            val winObj = Gson().fromJson(data.toString(), PredictionWin::class.java)
            this.post { this.handlePredictionWin(winObj) }
        }.on("initiateRefresh") {
            // Logs in again and refetches the channel content.
            this.refreshData()
        }.on("event") {
            Log.d("ITG", "Socket event")
        }
        .on("message") {
            Log.d("ITG", "Socket message")
        }
        .on(Socket.EVENT_CONNECT_ERROR) {
            Log.e("ITG", "Socket connection error")
        }

        socket!!.connect()
    }

    /**
     * Implemented by the host player: pause and play requests come in pairs per interaction, focus
     * requests name the view to focus, and the release call says whether to show the account
     * popup.
     */
    interface ITGOverlayListener {
        fun overlayRequestedPause()

        fun overlayRequestedPlay()

        fun overlayRequestedFocus(focusView: View)

        fun overlayReleasedFocus(popMessage: Boolean)
    }

    /**
     * Each method may return null, and then the default view of that kind is built.
     */
    interface ITGLayoutListener {
        fun customPollView(): ITGPollView?

        fun customRatingView(): ITGRatingView?

        fun customTriviaView(): ITGTriviaView?

        fun customNoticeView(): ITGNotice?

        fun customWikiView(): ITGWikiView?
    }
}
