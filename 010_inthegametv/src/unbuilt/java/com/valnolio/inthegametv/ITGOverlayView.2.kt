/*
 * Hosts interactive overlay content (polls, trivia, ratings, notices, wikis, products, menu and
 * sidebar) on top of a video as a single FrameLayout. Startup first confirms that channelID is
 * among the broadcaster's channels, then authenticates the user and fetches channel info. After
 * that, videoPlaying drives a set of TimerTasks against the video clock. Back presses and key
 * events are routed to the popup, notice, sidebar, menu or interaction, depending on what is
 * showing. resetContents clears the timers, cached lists, answer maps and pusher together.
 */
package com.valnolio.inthegametv

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGNotice
import com.valnolio.inthegametv.interaction.ITGPollView
import com.valnolio.inthegametv.interaction.ITGProductView
import com.valnolio.inthegametv.interaction.ITGRatingView
import com.valnolio.inthegametv.interaction.ITGTriviaView
import com.valnolio.inthegametv.interaction.ITGUserAreaView
import com.valnolio.inthegametv.interaction.ITGWikiView
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGMenuItem
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.Channel
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.Modules
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.User
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.SwipeGestureListener
import com.valnolio.inthegametv.utils.SwipeListener
import com.valnolio.inthegametv.utils.Translation
import java.util.TimerTask
import kotlin.math.abs

/**
 * The view acts as the single listener for every interaction subview, the menu, the sidebar and
 * swipe gestures, so their callbacks all come back into this one class's state.
 */
class ITGOverlayView constructor(context: Context) :
    FrameLayout(context),
    ITGPollView.PollAnswerListener,
    ITGRatingView.RatingAnswerListener,
    ITGTriviaView.TriviaAnswerListener,
    ITGNotice.NoticeListener,
    ITGWikiView.WikiListener,
    ITGProductView.ProductViewListener,
    ITGCloseOptionsView.CloseOptionsListener,
    ITGUserAreaView.UserAreaViewListener,
    ITGMenu.MenuListener,
    SwipeListener,
    ITGSidebar.SidebarListener {

    /**
     * One service instance per overlay serves the channel check, registration and login.
     */
    private val serviceManager = ITGServiceManager()
    internal val preferences: ITGPreferences
    /**
     * broadcaster and channelID start empty and are sent unchanged to checkChannels, register and
     * login.
     */
    private var broadcaster: String = ""
    private var channelID: String = ""
    /**
     * These two nullable values are passed only to register, never to login.
     */
    private var userBroadcasterForeignID: String? = null
    private var userInitialName: String? = null

    private var user: User? = null
    internal var channelInfo: StreamerInfo? = null
    private var modules: Modules? = null
    /**
     * resetContents replaces these lists and maps with new empty instances rather than clearing
     * them in place.
     */
    private var polls: ArrayList<Poll> = arrayListOf()
    private var predictions: ArrayList<Poll> = arrayListOf()
    private var ratings: ArrayList<Rating> = arrayListOf()
    private var wikis: ArrayList<Wiki> = arrayListOf()
    private var products: ArrayList<Product> = arrayListOf()
    private var pollAnswers: MutableMap<String, String> = mutableMapOf()
    private var triviaAnswers: MutableMap<String, String> = mutableMapOf()
    private var ratingAnswers: MutableMap<String, String> = mutableMapOf()
    private var predictionResults: MutableMap<String, PredictionResult> = mutableMapOf()

    /**
     * A non-null value means that view is on screen; handleBackPressIfNeeded checks popup, notice,
     * sidebar, menu and then interaction, in that order.
     */
    internal var currentInteraction: ViewGroup? = null
    private var currentNotice: ViewGroup? = null
    internal var currentPopup: ViewGroup? = null

    /**
     * removeAllTimers cancels and empties this list, and videoPlaying treats a non-empty list as
     * an active schedule.
     */
    internal var timerList: ArrayList<TimerTask> = arrayListOf()
    /**
     * Holds the playback time reported before channelInfo has loaded.
     */
    private var initialVideoTime: Long = 0L
    /**
     * videoPlaying compares the reported time against this to decide whether to reschedule.
     */
    private var lastClockRefreshTime: Long = 0L
    private var lastClockRefreshTimeStamp: Long = 0L
    private var lastPausedClockID: String? = null

    private var isLiveMode: Boolean = false

    private var listener: ITGOverlayListener? = null
    private var menuEnabled: Boolean = false
    
    private var didHandleStartingInjections = false

    private var pusher: PusherManager
    private var chatManager: ChatManager

    // Menu
    private fun loadMenu() {
        Log.d(javaClass.simpleName, "load menu modules " + modules)
        // The menu is configured from modules only when it is enabled, but the sidebar listener
        // and chat manager are wired in either case.
        if (menuEnabled) {
            findViewById<ITGMenu>(R.id.menu).apply {
                val menuList = ITGMenuItem.prepareMenuList(modules)
                configure(menuList, this@ITGOverlayView)
            }
        }
        setupMenuBtnIfAvailable()
        findViewById<ITGSidebar>(R.id.sidebar).setListener(this)
        findViewById<ITGSidebar>(R.id.sidebar).setChatManager(chatManager)
    }

    private fun setupMenuBtnIfAvailable() {
        // The safe calls mean a layout without openMenuButton is skipped instead of crashing.
        if (menuEnabled == false) {
            findViewById<ImageButton>(R.id.openMenuButton)?.visibility = View.GONE
            return
        }
        findViewById<ImageButton>(R.id.openMenuButton)?.visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.openMenuButton)?.setOnClickListener {
            ITGUtils.preventDoubleClick(it)
            showMenu()
        }
    }
    // endregion

    // region Touch handling

    @SuppressLint("ClickableViewAccessibility")
    private fun prepareGestures() {
        // If the UiModeManager cannot be obtained, no swipe handling is installed; TV devices also
        // get none, since they rely on the D-pad.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager ?: return
        if (uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            this.setOnTouchListener(SwipeGestureListener(this, context))
        }
    }
    // endregion

    private fun checkChannel() {
        // The error argument is ignored. A null list logs a verification failure. Otherwise, for
        // example, channelID "abc" proceeds only if some channel's channel field equals "abc".
        serviceManager.checkChannels(broadcaster) { channels: List<Channel>?, _: Throwable? ->
            if (channels != null) {
                val isValid = channels.any { it.channel == channelID }
                if (isValid) {
                    loadChannel()
                } else {
                    Log.e("ITG", "Channel not found")
                }
            } else {
                Log.e("ITG", "Could not verify channel")
            }
        }
    }
    private fun loadChannel() {
        // Authentication is started before the channel info request.
        authenticate()
        getChannelInfo()
    }

    // Pusher handling

    private fun initPusherIfNeeded() {
        val needsPusher = isPusherNeeded()
        Log.d(javaClass.simpleName, "initPusherIfNeeded, $needsPusher")
        // When no pusher is needed, live mode is forced off even if setLiveMode(true) was called
        // earlier.
        if (needsPusher) {
            startPusher()
        } else {
            isLiveMode = false
        }
    }

    fun refreshData() {
        Log.d(this::class.simpleName, "Data refresh")
        // Re-authenticates and reloads with getChannelInfo(true) without calling resetContents, so
        // cached answers and timers are kept.
        authenticate()
        getChannelInfo(true)
    }

    /**
     * Returns true when the press was consumed, so the caller should skip its default back
     * handling; false means nothing was open.
     */
    fun handleBackPressIfNeeded(): Boolean {
        currentPopup?.let {
            closePopup(it, false)
            return true
        }
        currentNotice?.let {
            closeNotice(it)
            return true
        }
        if (findViewById<ITGSidebar>(R.id.sidebar).isVisible()) {
            // After the sidebar closes, focus goes back to the menu if the menu is still showing.
            closeSidebar()
            if (isMenuVisible()) {
                findViewById<ITGMenu>(R.id.menu).takeFocus()
            }
            return true
        }
        if (isMenuVisible()) {
            hideMenu()
            return true
        }
        currentInteraction?.let {
            closeInteraction(it)
            return true
        }
        return false
    }

    fun receivedKeyEvent(event: KeyEvent) {
        // forward the key to an open poll
        var pollView = currentInteraction as? ITGPollView
        // The key always reaches an open poll first, even when the menu toggle below is skipped.
        pollView?.receivedKeyEvent(event)

        // toggle the menu with D-pad up
        if (menuEnabled == false || // menu not enabled
            (currentInteraction != null && !isMenuVisible()) || // no menu open with interaction present
            currentPopup != null || findViewById<ITGSidebar>(R.id.sidebar).isVisible()
        ) {
            return
        }
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (isMenuVisible()) {
                hideMenu()
            } else {
                showMenu()
            }
        }
    }

    fun closeCurrentInteraction() {
        // With no interaction open, this falls back to closing the current notice.
        currentInteraction?.let {
            closeInteraction(it)
        } ?: currentNotice?.let {
            closeNotice(it)
        }
    }

    fun isDisplayingInteraction(): Boolean {
        return currentInteraction != null
    }

    // region Video clock

    fun videoPaused() {
        // Cancelling the timers empties timerList, so the next videoPlaying call always
        // reschedules.
        removeAllTimers()
    }

    fun videoPlaying(time: Long) {
        val channelInfo = channelInfo
        if (channelInfo != null) {
            var shouldRefresh = true
            // Example: with timers active and lastClockRefreshTime = 50000, a time of 50800
            // differs by 800 ≤ 1000 and keeps the schedule, while 52000 cancels and reschedules.
            if (timerList.isNotEmpty() &&
                abs(time - lastClockRefreshTime) <= 1000
            ) {
                shouldRefresh = false
            }
            if (shouldRefresh) {
                removeAllTimers()
                scheduleContent(channelInfo, time)
            }
        } else {
            // Without channel info nothing can be scheduled yet, so only the time is kept.
            initialVideoTime = time
        }
    }
    // endregion

    fun setLiveMode(enabled: Boolean) {
        Log.d(javaClass.simpleName, "setLiveMode $enabled")
        this.isLiveMode = enabled
    }

    fun setBottomPaddingDp(margin: Int) {
        val localContext = context
        val paddingPx = convertDpToPixel(localContext, margin)
        // Left, top and right padding are reset to zero; only the bottom receives the converted
        // value.
        setPadding(0, 0, 0, paddingPx)
    }

    fun shutdown() {
        resetContents()
    }

    fun isRTLEnabled(): Boolean {
        return Translation.isRTL()
    }

    // region Interaction Handling
    private fun resetContents() {
        // The open view is closed before its data is dropped. Timers are cancelled before
        // channelInfo is nulled, and the pusher is closed last.
        closeCurrentInteraction()
        removeAllTimers()
        channelInfo = null
        polls = arrayListOf()
        predictions = arrayListOf()
        ratings = arrayListOf()
        wikis = arrayListOf()
        products = arrayListOf()
        pollAnswers = mutableMapOf()
        triviaAnswers = mutableMapOf()
        ratingAnswers = mutableMapOf()
        predictionResults = mutableMapOf()
        lastClockRefreshTime = 0
        lastClockRefreshTimeStamp = 0
        lastPausedClockID = null
        // Resetting this flag lets starting injections be handled again after the next load.
        didHandleStartingInjections = false
        pusher.close()
    }

    private fun removeAllTimers() {
        for (timer in timerList) {
            // Each task is cancelled before the list is cleared, so no dropped task can still
            // fire.
            timer.cancel()
        }
        timerList.clear()
    }
    // endregion

    private fun authenticate() {
        val token = preferences.getUserToken()
        // A stored token selects login; without one the user is registered.
        if (token == null) {
            serviceManager.register(broadcaster, channelID, userBroadcasterForeignID, userInitialName,
                    { user: User?, _: Throwable? ->
                        if (user != null) {
                            setUser(user)
                            // Saving the new token makes later authenticate calls, including
                            // refreshData, take the login path.
                            preferences.setUserToken(user.token)
                            sendAnalyticsEventSimple("Register")
                            Log.d(this::class.simpleName, "Registered user: $user")
                        } else {
                            Log.e(this::class.simpleName, "User registration failed")
                        }
                    })
        } else {
            // Login leaves the stored token unchanged, and a failure is only logged, with no
            // retry.
            serviceManager.login(token, broadcaster, channelID,
                    { user: User?, _: Throwable? ->
                        if (user != null) {
                            setUser(user)
                            sendAnalyticsEventSimple("Login_with_token")
                            Log.d(this::class.simpleName, "User login: " + user.name)
                        } else {
                            Log.e(this::class.simpleName, "User login failed")
                        }
                    })
        }
    }
}
