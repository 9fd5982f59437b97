package com.valnolio.inthegametv

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGNotice
import com.valnolio.inthegametv.interaction.ITGNoticeWiki
import com.valnolio.inthegametv.interaction.ITGPersonalAreaView
import com.valnolio.inthegametv.interaction.ITGPollView
import com.valnolio.inthegametv.interaction.ITGProductView
import com.valnolio.inthegametv.interaction.ITGRatingView
import com.valnolio.inthegametv.interaction.ITGTriviaView
import com.valnolio.inthegametv.interaction.ITGUserAreaView
import com.valnolio.inthegametv.interaction.ITGWikiView
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.Clock
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.InjectionLog
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Modules
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.ImagePreloader
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.SwipeListener
import com.valnolio.inthegametv.utils.Translation
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

class ITGOverlayView(context: Context) : FrameLayout(context), ITGPollView.PollAnswerListener,
    ITGRatingView.RatingAnswerListener, ITGTriviaView.TriviaAnswerListener, ITGNotice.NoticeListener,
    ITGWikiView.WikiListener, ITGProductView.ProductViewListener, ITGCloseOptionsView.CloseOptionsListener,
    ITGUserAreaView.UserAreaViewListener, ITGMenu.MenuListener, SwipeListener,
    ITGPersonalAreaView.PersonalAreaViewListener, ITGSidebar.SidebarListener, ITGNoticeWiki.NoticeWikiListener {

    // service
    private val serviceManager = ITGServiceManager()

    // Overlay values
    private var language: String? = null
    private lateinit var broadcaster: String
    private lateinit var channelID: String
    private var isPlaying = false
    lateinit var environment: ITGEnvironment
    var channelInfo: StreamerInfo? = null
        private set
    private var designInfo: DesignInfo? = null
    private var modules: Modules? = null
    private var font: Font? = null
    private lateinit var polls: ArrayList<Poll>
    private lateinit var predictions: ArrayList<Poll> // predictions are polls
    private lateinit var ratings: ArrayList<Rating>
    private lateinit var wikis: ArrayList<Wiki>
    private lateinit var products: ArrayList<Product>
    lateinit var viewedClocks: List<String>
    internal lateinit var timerList: ArrayList<TimerTask>
    private var initialVideoTime: Long = 0
    private var lastClockRefreshTime: Long = 0
    private var lastClockRefreshTimeStamp: Long = 0
    internal var lastPausedClockID: String? = null
    private lateinit var imagePreloader: ImagePreloader

    var listener: ITGOverlayListener? = null

    private lateinit var injectionLogs: ArrayList<InjectionLog>
    private var didHandleStartingInjections = false
    var lastAnalyticsSource: String? = null
    var lastAnalyticsSourceID: String? = null
    var lastAnalyticsTime: Long? = null

    @Volatile
    private var isVideoPaused = false
        set(value) {
            // Skip repeated assignments, so timers are not cleared again and starting injections
            // are not re-handled.
            if (field == value) {
                return
            }
            field = value
            // Pausing cancels every scheduled clock. The first resume handles starting injections
            // if the wait task has not run yet.
            if (isVideoPaused) {
                removeAllTimers()
            } else if (!didHandleStartingInjections) {
                handlePreviousInjections()
            }
            findViewById<View>(R.id.pauseView).setVisibility(if (isVideoPaused) VISIBLE else GONE)
        }

    private lateinit var designType: DesignType

    interface ITGOverlayListener {
        // Requests host app to pause the playback
        fun overlayRequestedPause()

        // Requests host app to resume the playback
        fun overlayRequestedPlay()

        // Request host app to focus sdk view
        fun overlayRequestedFocus(focusView: View)

        // Release focus; popMessage tells whether the focus goes back to the previous view
        fun overlayReleasedFocus(popMessage: Boolean)

        // Call is sent to the host when the video window is resized
        fun overlayResizeVideoWidth(activityWidth: Float)

        // Resets the width of the video
        fun overlayResetVideoWidth()

        // Call is sent to the host when the video window is resized
        fun overlayResizeVideoHeight(activityHeight: Float)

        fun overlayResetVideoHeight()

        // Call is sent to the host when the user area is clicked
        fun overlayClickedUserArea()

        // Returns the type of closing and the timestamp of the interaction that was stopped
        fun overlayClosedByUser(type: CloseOption, timestamp: Long)

        // Called when the sidebar is shown
        fun overlayDidShowSidebar()
        // Called when the sidebar is hidden
        fun overlayDidHideSidebar()

        // Call is sent to the host when video is tapped
        fun overlayDidTapVideo()

        fun overlayRequestedVideoTime()

        fun overlayRequestedPortraitTopGap(): Int
    }

    private fun getChannelInfo(isRefresh: Boolean = false) {
        Log.d(javaClass.simpleName, "getChannelInfo channel $channelID broadcast $broadcaster language $language")

        fun startOverlay(channelInfo: StreamerInfo?, designInfo: DesignInfo?) {
            // Post so that all view updates run on the UI thread, whatever thread delivers the
            // service callback.
            post(Runnable {
                try {
                    listener?.overlayRequestedVideoTime()
                    listener?.overlayRequestedPortraitTopGap()
                    if (channelInfo != null) {
                        this.channelInfo = channelInfo
                        initPusherIfNeeded()
                        Translation.addContent(channelInfo.languages)
                        if (channelInfo.position != null) {
                            val position = channelInfo.position
                            // A position of 0 selects right-to-left layout. Any other value
                            // selects left-to-right.
                            val isRTL = position != null && position == 0
                            Translation.setRTL(isRTL)
                            layoutDirection = if (isRTL) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
                        }
                        // Null lists from the service become empty lists, so later code can
                        // iterate without null checks.
                        this.polls = ArrayList(channelInfo.polls ?: emptyList())
                        this.ratings = ArrayList(channelInfo.ratings ?: emptyList())
                        this.predictions = ArrayList(channelInfo.predictions ?: emptyList())
                        this.wikis = ArrayList(channelInfo.wikis ?: emptyList())
                        this.products = ArrayList(channelInfo.products ?: emptyList())
                        // A design fetched separately takes precedence over the channel's own
                        // designs.
                        this.designInfo = designInfo ?: channelInfo.designs
                        this.font = channelInfo.fontsAsObject
                        this.modules = channelInfo.modules
                        RemoteFontManager.prepareFont(context, this.font, environment.resourceBaseURL)
                        imagePreloader.preload(designInfo, environment.resourceBaseURL, context)
                        loadMenu()
                        imagePreloader.preload(designInfo, environment.resourceBaseURL, context)
                        val sidebar = findViewById<ITGSidebar>(R.id.sidebar)
                        sidebar.setCategoryId(channelInfo.categoryId)
                        if (isRefresh) {
                            if (isPlaying) {
                                var videoTime: Long = 0
                                // Estimate the current video time from the last scheduling point.
                                // For example, scheduled at video time 30000 ms and 12000 ms of
                                // wall time ago gives 42000 ms. If nothing was scheduled yet, the
                                // timestamp is 0 and videoTime stays 0.
                                val lastClockTimeStamp = lastClockRefreshTimeStamp
                                if (lastClockTimeStamp != 0L) {
                                    videoTime = lastClockRefreshTime + (System.currentTimeMillis() - lastClockRefreshTimeStamp)
                                }
                                // Cancel pending clocks before rescheduling, so a refresh does not
                                // fire the same clock twice.
                                removeAllTimers()
                                scheduleContent(channelInfo, videoTime)
                            }
                        } else {
                            scheduleContent(channelInfo, initialVideoTime)
                            // Starting injections are delayed 2000 ms to give the overlay time to
                            // set up.
                            val timer = Timer("InjectionsWait", false)
                            timer.schedule(InjectionsWaitTask(this), 2000)
                        }
                        Log.d(javaClass.simpleName, "Got channel info")
                    } else {
                        Log.e(javaClass.simpleName, "Failed to get channel info")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        }

        val prepareOverlay: (StreamerInfo?, DesignInfo?) -> Unit = { info, designInfo ->
            startOverlay(info, designInfo)
        }
        val callback: (StreamerInfo?, Throwable?) -> Unit = { info, _ ->
            val generalSettings = info?.designs?.mainSlip?.generalSettings
            if (generalSettings == null && designType == DesignType.KIDOODLE) {
                serviceManager.getCommonKidoodleDesignInfo { designInfo, _ ->
                    prepareOverlay(info, designInfo)
                }
            } else {
                prepareOverlay(info, null)
            }
        }
        this.serviceManager.getChannelInfo(channelID, broadcaster, language, callback)
    }

    private fun scheduleContent(channelInfo: StreamerInfo, time: Long = 0) {
        // Nothing is scheduled while paused.
        if (isVideoPaused) {
            return
        }
        // Store the video time together with the wall-clock time, so a later refresh can
        // extrapolate the current position.
        lastClockRefreshTime = time
        lastClockRefreshTimeStamp = System.currentTimeMillis()
        for (clock in channelInfo.clocks ?: emptyList()) {
            // Clock times are in seconds and timers use milliseconds, so 12 becomes 12000.
            val clockTime = clock.time.toLong() * 1000
            val once = clock.once_per_user ?: false
            // Only smart-TV clocks are scheduled. A time of 0 schedules every clock, otherwise a
            // clock must be more than 1 s ahead. The clock shown last and once-per-user clocks
            // already viewed are skipped.
            if (clock.smartTV == true && (clockTime > time + 1000 || time == 0.toLong())
                && clock.id != lastPausedClockID && (!once || !viewedClocks.contains(clock.id))
            ) {
                val timer = Timer("SettingUp", false)
                val timeToStart = clockTime - time
                val myTask: TimerTask = object : TimerTask() {
                    override fun run() {
                        // The timer thread cannot touch views. If the context is not an Activity,
                        // the clock is silently dropped.
                        val activity: Activity? = context as? Activity
                        activity?.runOnUiThread(
                            ScheduledClockRunnable(
                            this@ITGOverlayView, clock, this, once
                        ))
                    }
                }
                timer.schedule(myTask, timeToStart)
                // Tracked so removeAllTimers can cancel it. ScheduledClockRunnable removes it once
                // it fires.
                timerList.add(myTask)
            }
        }
    }

    fun handlePreviousInjections() {
        // Set before the early returns, so the pause setter never retries even when nothing was
        // shown.
        this.didHandleStartingInjections = true
        val channelInfo = this.channelInfo ?: return
        val injections = channelInfo.injections ?: return
        // Only the latest smart-TV injection by timestamp is considered. Older ones are never
        // replayed.
        val lastInjection = injections.filter { it.smartTV == true }.maxByOrNull { it.injection_timestamp } ?: return
        if (lastInjection.injection_timestamp <= 0) {
            return
        }
        val log = lastInjection.getInjectionLog()
        // An injection whose log is already recorded is not shown again.
        if (injectionLogs.any { it.matches(log) }) { return }
        // Timestamps are in seconds. For example, injected at 1000 with timeToStay 60, at 1030
        // there are 30 s left, and that becomes the display time.
        val injectionEndTime = lastInjection.injection_timestamp + lastInjection.timeToStay
        val secondsLeft = injectionEndTime - (System.currentTimeMillis() / 1000)
        if (secondsLeft > 5) { // more than 5 seconds must be left to show the injection
            val isPause = lastInjection.isPause
            val closePostInteraction = lastInjection.close_post_interaction ?: true
            val once = lastInjection.once_per_user ?: false
            val interactionOptions = InteractionOptions(
                secondsLeft.toInt(),
                isPause,
                closePostInteraction,
                once,
                lastInjection.feedbackTime,
                lastInjection.conditional
            )
            // Logged before display, so a second call during display sees it as already handled.
            injectionLogs.add(log)
            lastAnalyticsSource = "injection"
            lastAnalyticsSourceID = lastInjection.id
            lastAnalyticsTime = lastInjection.injection_timestamp
            displayInteraction(
                lastInjection.id,
                lastInjection.module,
                interactionOptions,
                simpleModule = lastInjection.simpleModule
            )
        }
    }

    companion object {
        /**
         * A null context yields 0. For example, 16 dp at density 2.0 gives 32 px.
         */
        internal fun Context?.convertDpToPixel(dp: Int): Int {
            return this?.let {
                val density: Float = it.applicationContext.resources.displayMetrics.density
                (dp.toFloat() * density).roundToInt()
            } ?: 0
        }
    }
}

// Handles the starting injections once the overlay had time to set up
private class InjectionsWaitTask(private val view: ITGOverlayView) : TimerTask() {
    override fun run() {
        // TimerTask runs on its own thread, so the handling is posted to the view's UI thread.
        view.post { view.handlePreviousInjections() }
    }
}

private class ScheduledClockRunnable(
    view: ITGOverlayView, private val clock: Clock, private val myTask: TimerTask, private val oncePerUser: Boolean
) : Runnable {
    /**
     * Held weakly so pending timers do not keep a detached view alive. After collection, run does
     * nothing.
     */
    private val ref: WeakReference<ITGOverlayView>


    override fun run() {
        val view = ref.get()
        if (view == null) return

        view.timerList.remove(myTask)
        val thisClockID: String = clock.id
        // Avoids showing the same clock twice in a row.
        if (thisClockID == view.lastPausedClockID) {
            return
        }

        // check if this clock should be only displayed once per user
        if (oncePerUser) {
            // A new list is assigned rather than mutating the existing one.
            view.viewedClocks = view.viewedClocks + thisClockID
        }

        // This ID also keeps scheduleContent from rescheduling this clock.
        view.lastPausedClockID = thisClockID


        val timeToDisplay = clock.timeToStay

        // Clocks always open as pause events. clock.isPause is passed separately.
        val onPauseEvent = true
        val closePostInteraction = clock.close_post_interaction ?: true

        val interactionOptions = InteractionOptions(
            timeToDisplay, onPauseEvent, closePostInteraction, oncePerUser, clock.feedbackTime, clock.conditional
        )
        val selectedModule = clock.selectedModule
        val module = clock.module
        // A complementary selected module takes precedence over the clock's module.
        val module1 = if (selectedModule != null &&
            selectedModule.complementarity != null && selectedModule.complementarity!!
        ) {
            selectedModule.moduleID
        } else if (module != null) {
            module.id
        } else {
            null
        }
        view.displayInteraction(clock.id, module1, interactionOptions, clock.isPause, clock.simpleModule)
    }

    init {
        ref = WeakReference(view)
    }
}
