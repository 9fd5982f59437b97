/*
 * Overlays interactive slips on a playing video by fetching a channel's content, planning each
 * clock against the video time, and showing the matching poll, rating, prediction, trivia or
 * notice when the clock fires. getChannelInfo stores the fetched lists and design and then calls
 * scheduleContent. scheduleContent starts one Timer per clock and records its task in timerList,
 * and ClockRunnable removes that task when it fires and picks the view on the UI thread. The
 * user's saved answers, loaded by setUser, decide whether a slip is shown open for input or as a
 * result. Injections start from a delayed one-shot task and then repeat every minute while the
 * view is attached, stopping on detach and resuming on reattach.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGNotice
import com.valnolio.inthegametv.interaction.ITGPollView
import com.valnolio.inthegametv.interaction.ITGProductView
import com.valnolio.inthegametv.interaction.ITGRatingView
import com.valnolio.inthegametv.interaction.ITGTriviaView
import com.valnolio.inthegametv.interaction.ITGUserAreaView
import com.valnolio.inthegametv.interaction.ITGWikiView
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.Clock
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.Modules
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.SessionInfo
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.User
import com.valnolio.inthegametv.network.WagerInfo
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.ImagePreloader
import com.valnolio.inthegametv.utils.SwipeListener
import com.valnolio.inthegametv.utils.Translation
import java.util.Timer
import java.util.TimerTask

/**
 * Implements the listener interfaces of every interaction view, the menu, the sidebar and swipes,
 * so all their callbacks arrive at this one overlay object.
 */
class ITGOverlayView(context: Context) : FrameLayout(context), ITGPollView.PollAnswerListener, ITGRatingView.RatingAnswerListener, ITGTriviaView.TriviaAnswerListener, ITGNotice.NoticeListener, ITGWikiView.WikiListener, ITGProductView.ProductViewListener, ITGCloseOptionsView.CloseOptionsListener, ITGUserAreaView.UserAreaViewListener, ITGMenu.MenuListener, SwipeListener, ITGSidebar.SidebarListener {

    companion object;

    /**
     * Fetches channel info; the body of getChannelInfo runs in its result callback.
     */
    private val serviceManager = ITGServiceManager()
    internal val preferences = ITGPreferences()
    /**
     * A null language becomes "en" in the session info that setUser builds.
     */
    private var language: String? = null
    private var broadcaster: String = ""
    private var channelID: String = ""

    /**
     * Read only on refresh: clocks are planned again only while this is true.
     */
    private var isPlaying: Boolean = false

    private var environment: ITGEnvironment = ITGEnvironment()

    private var user: User? = null
    internal var channelInfo: StreamerInfo? = null
    private var designInfo: DesignInfo? = null
    private var modules: Modules? = null

    /**
     * ClockRunnable finds an item by matching its id against the clock's content, and the first
     * match wins.
     */
    private var polls: ArrayList<Poll> = ArrayList()
    private var predictions: ArrayList<Poll> = ArrayList()
    private var ratings: ArrayList<Rating> = ArrayList()
    private var wikis: ArrayList<Wiki> = ArrayList()
    private var products: ArrayList<Product> = ArrayList()

    /**
     * Keyed by item id; a present key means the slip is shown as already answered instead of open
     * for input.
     */
    private var pollAnswers = mutableMapOf<String, String>()
    private var triviaAnswers = mutableMapOf<String, String>()
    private var ratingAnswers = mutableMapOf<String, String>()
    private var predictionResults = mutableMapOf<String, PredictionResult>()
    private var predictionWagers = mutableMapOf<String, WagerInfo>()
    /**
     * Filled from the user record and returned together by currentPointsInfo.
     */
    private var totalCredits: Double = 0.0
    private var totalExpoints: Double = 0.0
    private var level: Int = 0

    /**
     * Holds only pending tasks: scheduleContent adds each one, ClockRunnable removes it on firing,
     * and removeAllTimers empties it before a refresh.
     */
    internal var timerList = ArrayList<TimerTask>()
    /**
     * Video time in ms from which the first load plans its clocks.
     */
    private var initialVideoTime: Long = 0
    private var lastClockRefreshTime: Long = 0
    /**
     * Set together with lastClockRefreshTime in scheduleContent; a value of 0 means nothing has
     * been planned yet, so a refresh extrapolates from video time 0.
     */
    private var lastClockRefreshTimeStamp: Long = 0
    /**
     * scheduleContent skips the clock with this id so it is not shown again.
     */
    private var lastPausedClockID: String? = null

    private val imagePreloader = ImagePreloader()

    private var injectionsTimer: Timer? = null
    /**
     * True when injections were halted because the view was not attached, which tells
     * onAttachedToWindow to start them again.
     */
    private var injectionsStopped = false

    /**
     * Replaces all answer maps and totals with those of the given user, then gives the sidebar a
     * new session description. Example: a poll answer keyed "p1_x" is stored under "p1", so it
     * matches a poll whose id is "p1".
     */
    private fun setUser(user: User) {
        this.user = user
        // Answer keys are trimmed to the part before the first "_"
        this.ratingAnswers = user.ratings?.mapKeys { it.key.substringBefore("_") }?.toMutableMap() ?: mutableMapOf()
        this.pollAnswers = user.polls?.mapKeys { it.key.substringBefore("_") }?.toMutableMap() ?: mutableMapOf()
        // A trivia entry with no answer still counts as answered, stored as "".
        this.triviaAnswers = user.trivias?.mapKeys { it.key.substringBefore("_") }
            ?.mapValues { it.value.answer ?: "" }?.toMutableMap() ?: mutableMapOf()
        // Prediction result keys are kept whole, unlike the trimmed answer keys above.
        this.predictionResults = user.predictionsResults?.toMutableMap() ?: mutableMapOf()
        // Wagers come from local preferences, not from the user record.
        this.predictionWagers = this.preferences.wagers ?: mutableMapOf()
        // Missing totals become 0.0; level is taken as is.
        this.totalCredits = user.amount_of_credits_won ?: 0.0
        this.totalExpoints = user.expirience_points ?: 0.0
        this.level = user.level
        // If no view with this id is in the tree, the call fails with a NullPointerException.
        this.findViewById<ITGSidebar>(R.id.sidebar).setSessionInfo(
            SessionInfo(user, this.totalCredits, this.channelID, this.broadcaster, this.environment, this.language ?: "en")
        )
    }

    /**
     * Built on every read, so it always carries the latest totals and level.
     */
    val currentPointsInfo: ITGPointsInfo
        get() = ITGPointsInfo(this.totalCredits, this.totalExpoints, this.level)

    /**
     * Fetches the channel and applies it; isRefresh is false for the first load, which also starts
     * injections, and true for later updates. A null result only logs an error and leaves every
     * field unchanged.
     */
    private fun getChannelInfo(isRefresh: Boolean = false) {
        this.serviceManager.getChannelInfo(
            channelID = channelID,
            broadcaster = broadcaster,
            language = language
        ) { streamerInfo, _ ->
            if (streamerInfo != null) {
                this.channelInfo = streamerInfo
                initPusherIfNeeded()
                Translation.addContent(streamerInfo.languages)

                // Position 0 means right-to-left. Without a position, the layout direction is
                // unchanged.
                streamerInfo.position?.let {
                    val isRTL = (it == 0)
                    Translation.setRTL(isRTL)
                    if (isRTL) layoutDirection = View.LAYOUT_DIRECTION_RTL else layoutDirection = View.LAYOUT_DIRECTION_LTR
                }

                // Polls and ratings are always replaced. Predictions, wikis and products keep
                // their old values when the response omits them.
                this.polls = ArrayList(streamerInfo.polls)
                this.ratings = ArrayList(streamerInfo.ratings)
                streamerInfo.predictions?.let { this.predictions = ArrayList(it) }
                streamerInfo.wikis?.let { this.wikis = ArrayList(it) }
                streamerInfo.products?.let { this.products = ArrayList(it) }
                this.designInfo = streamerInfo.designs
                this.modules = streamerInfo.modules
                // The menu is loaded only after designInfo and modules hold the new values.
                loadMenu()
                // Preloads the new design's images against the environment's image base URL.
                this.imagePreloader.preload(this.designInfo, this.environment.imageBaseURL, context)
                this.findViewById<ITGSidebar>(R.id.sidebar).setCategoryId(streamerInfo.categoryId)

                if (isRefresh) {
                    // On refresh, clocks are planned again only while playing. When paused,
                    // existing timers are left alone.
                    if (isPlaying) {
                        var currentVideoTime: Long = 0
                        // Estimates the present video time as the last planned time plus the wall
                        // time since then. Example: 60000 + 5000 ms elapsed = 65000. If nothing
                        // was planned before, 0 is used, and every clock is planned.
                        if (this.lastClockRefreshTimeStamp != 0L) {
                            val passedTime = System.currentTimeMillis() - this.lastClockRefreshTimeStamp
                            currentVideoTime = this.lastClockRefreshTime + passedTime
                        }
                        // Pending clocks are cancelled before planning again, so no clock is
                        // queued twice.
                        removeAllTimers()
                        scheduleContent(streamerInfo, currentVideoTime)
                    }
                }
                else {
                    // The first load cancels no existing timers before planning.
                    scheduleContent(streamerInfo, this.initialVideoTime)
                    // The first load plans clocks from initialVideoTime. Injections start 2 s
                    // later and then repeat every 60 s through InjectionsWaitTask.
                    Timer("InjectionsWait", false).schedule(InjectionsWaitTask(this), 2000)
                }
                Log.d(this::class.simpleName, "Got channel info")
            }
            else {
                Log.e(this::class.simpleName, "Failed to get channel info")
            }
        }
    }

    /**
     * Plans one timer for each smart-TV clock, delayed by clockTime minus currentVideoTime. At
     * currentVideoTime 0 every clock passes the check, and a clock at 0 s fires at once with a
     * delay of 0.
     */
    private fun scheduleContent(streamerInfo: StreamerInfo, currentVideoTime: Long = 0) {
        // Stores the video time and the wall time together, so a later refresh can extrapolate
        // from them.
        this.lastClockRefreshTime = currentVideoTime
        this.lastClockRefreshTimeStamp = System.currentTimeMillis()

        // Clocks whose smartTV flag is null or false are never planned.
        streamerInfo.clocks.filter { it.smartTV == true }.forEach { clock ->
            val clockTime: Long = clock.time.toLong() * 1000
            // A clock is planned only if it is more than 1 s past the current video time, or if
            // playback starts at 0. The clock last paused on is never planned again. Example: at
            // 30000 ms, a clock at 31 s (31000) is skipped, and one at 32 s fires after 2000 ms.
            if ((clockTime > currentVideoTime + 1000 || currentVideoTime == 0.toLong()) && clock.id != this.lastPausedClockID ) {
                // The task runs on the Timer thread, so view work is posted to the UI thread. If
                // the context is not an Activity, the clock does nothing.
                val timerTask = object : TimerTask() {
                    override fun run() {
                        (context as? Activity)?.runOnUiThread(ClockRunnable(this@ITGOverlayView, clock, this))
                    }
                }
                // Each clock gets its own Timer and therefore its own thread.
                Timer("SettingUp", false).schedule(timerTask, clockTime - currentVideoTime)
                // Recorded so removeAllTimers can cancel the task before a refresh plans again.
                this.timerList.add(timerTask)
            }
        }
    }

    /**
     * Shows the slip for one fired clock, on the UI thread. It opens the menu for the clock type,
     * looks the item up in the matching list, and shows either the saved answer or the open slip;
     * only an open slip sets clickableView.
     */
    internal class ClockRunnable(private val overlay: ITGOverlayView, private val clock: Clock, private val timerTask: TimerTask): Runnable {
        override fun run() {
            // A fired task is dropped from timerList, so the list holds only pending tasks.
            overlay.timerList.remove(timerTask)

            // The menu is shown before the type is checked, so it appears even for a type that
            // matches no branch.
            overlay.findViewById<ITGMenu>(R.id.menu).show(clock.type, false)

            var clickableView: View? = null

            when (clock.type) {
                "poll" -> {
                    val item = overlay.polls.find { it.id == clock.content }
                    item?.let {
                        // An item without an id is looked up under "".
                        val answer = overlay.pollAnswers[it.id ?: ""]
                        // A saved answer shows the result without input; otherwise the slip waits
                        // for an answer and counts as interactive.
                        if (answer != null) {
                            overlay.findViewById<ITGPollView>(R.id.poll).displayPollAnswer(answer, false)
                        }
                        else {
                            overlay.findViewById<ITGPollView>(R.id.poll).displayPoll(it, false)
                            clickableView = overlay.findViewById<ITGPollView>(R.id.poll)
                        }
                    }
                }
                "rating" -> {
                    val item = overlay.ratings.find { it.id == clock.content }
                    item?.let {
                        val answer = overlay.ratingAnswers[it.id ?: ""]
                        if (answer != null) {
                            // The saved rating answer is parsed with toInt, and a non-numeric
                            // value throws NumberFormatException here.
                            overlay.findViewById<ITGRatingView>(R.id.rating).displayRatingsResults(
                                it.options ?: emptyList(), answer.toInt(), false
                            )
                        } else {
                            overlay.findViewById<ITGRatingView>(R.id.rating).displayRating(it, false)
                            clickableView = overlay.findViewById<ITGRatingView>(R.id.rating)
                        }
                    }
                }
                "prediction" -> {
                    val item = overlay.predictions.find { it.id == clock.content }
                    item?.let {
                        val predictionID = it.id
                        // A prediction without an id shows nothing.
                        if (predictionID != null) {
                            // Looked up with the full id, because prediction result keys are not
                            // trimmed.
                            val predictionResult = overlay.predictionResults[predictionID]
                            if (predictionResult != null) {
                                overlay.findViewById<ITGPredictionView>(R.id.prediction).displayPredictionResults(predictionResult, false)
                            } else {
                                overlay.findViewById<ITGPredictionView>(R.id.prediction).displayPrediction(it, false)
                                clickableView = overlay.findViewById<ITGPredictionView>(R.id.prediction)
                            }
                        }
                    }
                }
                "trivia" -> {
                    // Trivia items are looked up in the polls list.
                    val item = overlay.polls.find { it.id == clock.content }
                    item?.let {
                        val answer = overlay.triviaAnswers[it.id ?: ""]
                        if (answer != null) {
                            overlay.findViewById<ITGTriviaView>(R.id.trivia).displayTriviaAnswer(answer, false)
                        } else {
                            overlay.findViewById<ITGTriviaView>(R.id.trivia).displayTrivia(it, false)
                            clickableView = overlay.findViewById<ITGTriviaView>(R.id.trivia)
                        }
                    }
                }
                "notice" -> {
                    // A notice is shown only when the clock content is a Notice.
                    val notice = clock.content as? Notice
                    notice?.let {
                        overlay.findViewById<ITGNotice>(R.id.notice).displayNotice(it, false)
                        clickableView = overlay.findViewById<ITGNotice>(R.id.notice)
                    }
                }
            }

            // When nothing became interactive (item not found, already answered, unknown type),
            // the menu vibrates instead.
            if (clickableView == null) {
                overlay.findViewById<ITGMenu>(R.id.menu).showVibrateAnimation()
            }
        }
    }

    /**
     * Cancels any earlier injections timer first, so only one repeats at a time. When the view is
     * not attached it only sets injectionsStopped, and onAttachedToWindow starts injections later.
     */
    private fun startInjections() {
        if (!isAttachedToWindow) { injectionsStopped = true; return }
        injectionsTimer?.cancel()
        // The first run is immediate, then every 60000 ms.
        injectionsTimer = Timer("Injections", false).also { it.schedule(InjectionsTask(this), 0,60000) }
    }

    /**
     * Restarts injections only if they were stopped; an attach before the first InjectionsWaitTask
     * has run does nothing here.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (injectionsStopped) {
            injectionsStopped = false
            startInjections()
        }
    }

    /**
     * Cancels the running timer and marks injections stopped so the next attach resumes them; with
     * no timer running, the flag is left as it is.
     */
    override fun onDetachedFromWindow() {
        injectionsTimer?.let {
            it.cancel()
            injectionsTimer = null
            injectionsStopped = true
        }
        super.onDetachedFromWindow()
    }

    /**
     * One-shot task set by the first channel load that moves startInjections onto the UI thread;
     * when the context is not an Activity, injections never start.
     */
    internal class InjectionsWaitTask(private val overlay: ITGOverlayView): TimerTask() {

        override fun run() {

            (overlay.context as? Activity)?.runOnUiThread { overlay.startInjections() }
        }
    }

    /**
     * Runs every 60 s on the Timer thread and posts loadInjections to the UI thread; when the
     * context is not an Activity, each run does nothing.
     */
    internal class InjectionsTask(private val overlay: ITGOverlayView): TimerTask() {

        override fun run() {
            (overlay.context as? Activity)?.runOnUiThread { overlay.loadInjections() }
        }
    }

}
