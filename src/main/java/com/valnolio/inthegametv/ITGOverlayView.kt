/*
 * Runs an interactive layer on top of a video player. It registers or logs in a user, fetches a
 * channel's configuration, and then shows polls, predictions, ratings, trivia, wiki cards,
 * products, notices, popups, a menu and a sidebar, either at scheduled video times or when live
 * events arrive. load() starts a channel check, then authentication and the channel fetch;
 * startOverlay copies the channel data into the list fields and schedules clocks against the video
 * time. Clock tasks and pusher callbacks all go through displayInteraction. currentInteraction,
 * currentNotice, currentPopup and the menu and sidebar visibility together decide focus, back
 * handling and pause or resume requests.
 */
package com.valnolio.inthegametv

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.valnolio.inthegametv.interaction.AnalyticsInfo
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGFocusableView
import com.valnolio.inthegametv.interaction.ITGInteraction
import com.valnolio.inthegametv.interaction.ITGNotEnoughPoints
import com.valnolio.inthegametv.interaction.ITGNotice
import com.valnolio.inthegametv.interaction.ITGNoticeWiki
import com.valnolio.inthegametv.interaction.ITGPersonalAreaView
import com.valnolio.inthegametv.interaction.ITGPollView
import com.valnolio.inthegametv.interaction.ITGProductView
import com.valnolio.inthegametv.interaction.ITGRatingView
import com.valnolio.inthegametv.interaction.ITGTriviaView
import com.valnolio.inthegametv.interaction.ITGUserAreaView
import com.valnolio.inthegametv.interaction.ITGWikiView
import com.valnolio.inthegametv.interaction.isTV
import com.valnolio.inthegametv.menu.ITGChatView
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGMenuItem
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.menu.ITGSidebarPage
import com.valnolio.inthegametv.menu.Module
import com.valnolio.inthegametv.network.Advertising
import com.valnolio.inthegametv.network.ChatMessage
import com.valnolio.inthegametv.network.Clock
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.Conditional
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.Injection
import com.valnolio.inthegametv.network.InjectionLog
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.InteractionSetup
import com.valnolio.inthegametv.network.Modules
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionDetails
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.PredictionWin
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.SessionInfo
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.Trivia
import com.valnolio.inthegametv.network.User
import com.valnolio.inthegametv.network.UserLevel
import com.valnolio.inthegametv.network.WagerInfo
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.DirectionHelper
import com.valnolio.inthegametv.utils.ImagePreloader
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.SpriteUtils
import com.valnolio.inthegametv.utils.SwipeGestureListener
import com.valnolio.inthegametv.utils.SwipeListener
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.ValidationUtils
import com.valnolio.inthegametv.utils.asUri
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The class implements the listener interface of every view it creates. As a result, answer, close
 * and navigation callbacks from polls, notices, popups, the menu and the sidebar all come back to
 * this one object and the shared fields below.
 */
class ITGOverlayView : FrameLayout,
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
    ITGPersonalAreaView.PersonalAreaViewListener,
    ITGSidebar.SidebarListener,
    ITGNoticeWiki.NoticeWikiListener {
    /**
     * The overlay never drives the player directly; it asks the host through these calls. For
     * example, it calls overlayRequestedPause when a pausing interaction opens and
     * overlayRequestedPlay when that interaction closes. Every call goes through the nullable
     * listener field, so with no listener set these requests are silently dropped.
     */
    interface ITGOverlayListener {
        fun overlayRequestedPause()
        fun overlayRequestedPlay()
        fun overlayRequestedFocus(focusView: View)
        fun overlayReleasedFocus(popMessage: Boolean)
        fun overlayResizeVideoWidth(activityWidth: Float)
        fun overlayResetVideoWidth()
        fun overlayResizeVideoHeight(activityHeight: Float)
        fun overlayResetVideoHeight()
        fun overlayClickedUserArea()
        fun overlayClosedByUser(type: CloseOption, timestamp: Long)
        fun overlayDidShowSidebar()
        fun overlayDidHideSidebar()
        fun overlayDidTapVideo()
        fun overlayRequestedVideoTime()
        /**
         * resizeSidebar calls this in portrait and stores the result in videoMarginTop, which then
         * sets the sidebar height. startOverlay also calls it but discards the value.
         */
        fun overlayRequestedPortraitTopGap(): Int
    }

    /**
     * Each hook may return a view to use instead of the built-in one. A null return makes the
     * matching display method construct its default view; for example, displayPoll falls back to a
     * new ITGPollView. A custom view is configured and wired exactly like the default one.
     */
    interface ITGLayoutListener {
        fun customPollView(): ITGPollView?
        fun customRatingView(): ITGRatingView?
        fun customTriviaView(): ITGTriviaView?
        fun customNoticeView(): ITGNotice?
        fun customNoticeWikiView(): ITGNoticeWiki?
        fun customWikiView(): ITGWikiView?
        fun customProductView(): ITGProductView?
        fun customCloseOptionsView(): ITGCloseOptionsView?
    }

    companion object {
        const val SHOW_PROMOTION_DEFAULT: Long = 800
        /**
         * This value is in seconds, not milliseconds. handleInteractionCompleted multiplies
         * autoCloseTime by 1000 only when it schedules the close.
         */
        private const val AUTO_CLOSE_DELAY_DEFAULT: Long = 5
        private const val AUTO_CLOSE_NOTICE_DELAY_DEFAULT: Long = 8
        private const val NOTICE_HIDE_DELAY_SEC: Long = 10
        private const val SECOND_MS: Long = 1_000 // 1 second

        /**
         * 10 s × 1000 gives 10000 ms. ITGNotEnoughPoints receives the millisecond value, while
         * handleNoticeShown receives the seconds constant for the same notice.
         */
        private val NOTICE_HIDE_DELAY_MS: Long = NOTICE_HIDE_DELAY_SEC * SECOND_MS

        private const val ANSWER_KEYS_DELIMITER = "_"

        // Returns 0 when there is no context
        // Some callers write ITGOverlayView.convertDpToPixel(context, dp).
        @JvmName("convertDpToPixelOf") internal fun convertDpToPixel(context: Context?, dp: Int) = context.convertDpToPixel(dp)

        /**
         * Multiplies by the application display density and rounds to the nearest pixel. At
         * density 2.0, 192 dp gives 384 px; at density 1.5, 5 dp gives 7.5, which roundToInt turns
         * into 8. A null receiver yields 0 px instead of throwing.
         */
        internal fun Context?.convertDpToPixel(dp: Int): Int =
            this?.let { context ->
                (dp * context.applicationContext.resources.displayMetrics.density).roundToInt()
            } ?: 0
    

        /**
         * Uses the menu view's current visibility to choose between hideMenu and showMenu, so the
         * same call opens a closed menu and closes an open one.
         */
        internal fun onMenuButtonClicked(overlay: ITGOverlayView, view: View) {
            if (overlay.isMenuVisible()) {
                overlay.hideMenu()
            } else {
                overlay.showMenu()
            }
        }

        /**
         * Cancels every pending clock task before raising isVideoPaused. While the flag is set,
         * scheduleContent refuses to schedule anything; videoPlaying is what clears it again.
         */
        internal fun onVideoPaused(overlay: ITGOverlayView) {
            overlay.removeAllTimers()
            overlay.isVideoPaused = true
        }

         internal fun onExtraInfoAreaClicked(view: ITGOverlayView, it: View) {
             view.userAreaTap()
         }

         internal fun onNoticeCloseRequested(view: ITGOverlayView, it: ViewGroup) {
             Log.d(view.javaClass.simpleName, "handleNotice close")
             view.closeNotice(it)
         }

         internal fun onExtraInfoMenuClicked(view: ITGOverlayView, it: View) {
             view.toggleMenu()
         }

         internal fun onSidebarResized(view: ITGOverlayView) {
             view.resizeSidebar()
         }

         /**
          * Detaches the interaction from the container and clears animating. closeInteraction and
          * completeDisplayInteraction both check that flag before acting, so clearing it lets the
          * next display or close go ahead.
          */
         internal fun onInteractionClosed(overlay: ITGOverlayView, view: ViewGroup) {
             overlay.findViewById<LinearLayout>(R.id.container).removeView(view)
             overlay.animating = false
         }

    
    }

    // region Properties
    private val serviceManager = ITGServiceManager()

    /**
     * Holds state that outlives a session: the user token, block flags, close state and close
     * counter, saved wagers, phone and country code. The block fields below are read from it once,
     * when the view is constructed.
     */
    internal val preferences = ITGPreferences(context)

    private var language: String? = null
    private var broadcaster: String = ""
    private var channelID: String = ""

    // Developer defined user ID
    private var userBroadcasterForeignID: String? = null

    // Name provided to the Kit for the user for this session
    private var userInitialName: String? = null

    /**
     * Read only during a data refresh, which reschedules clocks only while this is true.
     */
    internal var isPlaying: Boolean = false
    internal var environment: ITGEnvironment = ITGEnvironment.testDefault

    // The data for the current user
    private var user: User? = null

    // The data for the current channel
    internal var channelInfo: StreamerInfo? = null

    // The design data for the current channel
    private var designInfo: DesignInfo? = null

    // The overlay modules for the current channel
    private var modules: Modules? = null

    // The custom fonts for the current channel
    private var font: Font? = null

    // The polls for the current channel
    internal var polls: ArrayList<Poll> = ArrayList()

    // The predictions for the current channel
    internal var predictions: ArrayList<Poll> = ArrayList()

    // The ratings for the current channel
    internal var ratings: ArrayList<Rating> = ArrayList()

    // The wiki questions for the current channel
    internal var wikis: ArrayList<Wiki> = ArrayList()

    // The products for the current channel
    internal var products: ArrayList<Product> = ArrayList()

    // The user's set of poll answers
    internal var pollAnswers: MutableMap<String, String> = LinkedHashMap()

    // The user's set of trivia answers
    private var triviaAnswers: MutableMap<String, String> = LinkedHashMap()

    // The user's set of rating answers
    internal var ratingAnswers: MutableMap<String, String> = LinkedHashMap()

    // The user's set of results for loaded predictions
    internal var predictionResults: MutableMap<String, PredictionResult> = LinkedHashMap()

    // The user's set of wagers for loaded predictions
    private var predictionWagers: MutableMap<String, WagerInfo> = LinkedHashMap()

    // Current credits of viewer to bet into the game
    internal var totalCredits: Double = 0.0

    // Expoints of user
    internal var totalExpoints: Double = 0.0

    // Current level of viewer for this channel
    internal var level: Int = 0

    // Clocks that the viewer has completed, cancelled or expired already
    internal var viewedClocks: List<String> = ArrayList()

    // Current interaction displayed on screen
    internal var currentInteraction: ViewGroup? = null

    // Current notice displayed on screen
    private var currentNotice: ViewGroup? = null

    // Current pop up displayed on screen
    internal var currentPopup: ViewGroup? = null

    // Saved time out tasks created for auto close on UI interactions
    internal var timerList: ArrayList<TimerTask> = ArrayList()

    /**
     * Holds the video time reported by videoPlaying before any channel info exists. The first
     * startOverlay schedules clocks starting from this value.
     */
    private var initialVideoTime: Long = 0
    /**
     * Together with lastClockRefreshTimeStamp, this records the video time in ms and the
     * wall-clock time of the last scheduleContent call. The pair lets the code estimate the
     * current video position: scheduled at video 30000 ms and refreshed 5000 ms later gives 35000
     * ms. videoPlaying also uses the pair to decide whether to reschedule.
     */
    internal var lastClockRefreshTime: Long = 0
    internal var lastClockRefreshTimeStamp: Long = 0
    /**
     * Holds the clock that last opened or paused. scheduleContent never schedules this clock
     * again, and ScheduledClockRunnable refuses to show it twice in a row. It is cleared by
     * resetContents and when a pausing clock notice auto-closes.
     */
    internal var lastPausedClockID: String? = null

    // the notice to be displayed on the next interaction popup
    private var noticeInfo: NoticeInfo? = null

    private val imagePreloader = ImagePreloader()
    /**
     * Saved by every display attempt that passes the gates, together with its start time.
     * replaceInteractionIfNeeded uses it after a rotation to reopen the interaction with the time
     * it has left.
     */
    private var lastInteractionSetup: InteractionSetup? = null

    // Margin top of the video rectangle in the given activity
    private var videoMarginTop: Int = 0

    /**
     * Lazy so that the resources are read from a live context on first access. At density 2.0,
     * sidebar_height_portrait_min (275 dp) gives 550 px.
     */
    private val sidebarMinPortraitHeight: Int by lazy(SidebarMinPortraitHeight(this)::invoke)

    /**
     * At density 2.0, sidebar_height_portrait_common (500 dp) gives 1000 px.
     */
    private val sidebarCommonPortraitHeight: Int by lazy(SidebarCommonPortraitHeight(this)::invoke)

    // True when there is channel info that is live or has no live flag
    private val isPusherNeeded: Boolean
        get() = channelInfo?.let { info -> info.live?.let { it == 1 } ?: true } ?: false

    /**
     * The menu needs the channel's logo module and neither block flag. Until channel info loads,
     * modules is null, so the menu stays disabled.
     */
    private val isMenuEnabled: Boolean
        get() = (modules?.logo ?: false) && !blockMenu && !blockSidebar

    /**
     * Gates pusher-driven injections, recovered injections and prediction wins. initPusherIfNeeded
     * sets it to false for a channel that is not live, and setLiveMode can change it at any time.
     */
    private var isLiveMode: Boolean = true

    // endregion

    // region Public variables
    var listener: ITGOverlayListener? = null

    var layoutListener: ITGLayoutListener? = null
    var animationType: ITGAnimationType = ITGAnimationType.FROM_BOTTOM
    /**
     * Lists the answer counts at which shouldShowAccountPopup returns true. With the default
     * values, the popup is offered after the 1st, 5th, 10th, 15th, 20th and 25th successful
     * answer.
     */
    var infoPopupFrequencySequence: List<Int> = arrayListOf(1, 5, 10, 15, 20, 25)
    /**
     * When true, a prediction-win notice opens as an interaction in the main container through the
     * "notice" type, instead of in the side notice container. It then closes through
     * closeInteraction.
     */
    var showNoticeAsActivity: Boolean = false
    /**
     * When true, the answer handlers take their error branch even for an accepted response. The
     * answer is not stored, no points change, and showError runs on the open view.
     */
    var forceErrorDisplay: Boolean = false
    /**
     * Value in seconds. Polls, predictions, ratings and trivia use it as the auto-close time when
     * their options carry no feedbackTime.
     */
    var defaultAutoCloseTime: Long = AUTO_CLOSE_DELAY_DEFAULT
    /**
     * Sets how many counted button closes trigger the close-options view; closeInteractionPrepare
     * compares the stored counter against it.
     */
    var closePopupTrigger: Int = 3

    /**
     * These four flags are copied from preferences once, at construction. refreshSettings re-reads
     * them after they have been changed elsewhere.
     */
    var blockMenu: Boolean = preferences.getBlockMenu()

    var blockNotifications: Boolean = preferences.getBlockNotifications()
    var blockSlip: Boolean = preferences.getBlockSlip()
    var blockSidebar: Boolean = preferences.getBlockSidebar()
    /**
     * getMenuKeyEvent turns this into a key code. With UP or DOWN, the same key also hides an open
     * menu in receivedKeyEvent; with the other keys it only opens the menu.
     */
    var openMenuKey: ITGKey = ITGKey.UP
    /**
     * Has an effect only on TV, inside setupExtraInfoArea. There it shows the user-area button in
     * place of the menu button.
     */
    var showUserAreaButton = false
    /**
     * When true, userAreaTap only notifies the listener. It opens neither the product popup nor a
     * browser.
     */
    var customUserAreaAction = false

    var injectionDelay: Int? = null
        set(value) {
            // Zero and negative values are stored as null, so assigning 0 turns any delay off. The
            // cleaned value is passed to the pusher on every assignment, including repeated ones.
            field = if (value != null && value > 0) value else null
            pusher.injectionDelay = field
        }

    // endregion

    // region Variables for handling business logic during the flow
    // Used to handle case when user interacts while the video is playing
    private var didNoticePauseVideo: Boolean = false

    /**
     * True only when the current interaction itself paused the video. closeInteraction and
     * handleInteractionCompleted each request play once and clear the flag, so the host receives a
     * single resume.
     */
    private var didInteractionPauseVideo: Boolean = false
    /**
     * handleInteractionStart sets this from options.closeAfter. handleInteractionCompleted
     * consumes it and clears it, so at most one auto-close task is scheduled per interaction.
     */
    private var willAutoClose: Boolean = false
    /**
     * Set while an interaction close animation is running. closeInteraction returns early while it
     * is true, and displayInteraction waits or retries.
     */
    internal var animating: Boolean = false

    private var autoCloseTime: Long =
        AUTO_CLOSE_DELAY_DEFAULT // Number of seconds after which window will close if user hasn't interacted yet

    // For handling when the promotion should appear once when opening the activity
    private var isStarting: Boolean = true

    // For handling when the promotion should disappear in portrait/vertical mode
    private var hideInPortraitMode: Boolean = true

    /**
     * Counts answers the server accepted in this session. shouldShowAccountPopup compares the
     * count with infoPopupFrequencySequence.
     */
    internal var totalAnswers = 0
    /**
     * Remembers the count at which the account popup was last offered, so the popup does not fire
     * twice for the same count.
     */
    private var lastPopupAnswerCount = 0

    // For handling injection logs errors
    internal var injectionLogs = ArrayList<InjectionLog>()

    // For handling starting injections
    internal var didHandleStartingInjections = false

    // Last time the user viewed any interaction
    internal var lastAnalyticsSource: String? = null

    /**
     * Set together with lastAnalyticsSource and lastAnalyticsTime by whatever opened the
     * interaction: a clock, an injection or the shop menu. sendAnalyticsEvent attaches all three
     * to activity events until the next opening overwrites them.
     */
    internal var lastAnalyticsSourceID: String? = null
    internal var lastAnalyticsTime: Long? = null

    // For handling pusher data
    private var pusher = PusherManager()

    /**
     * Shared with the sidebar in loadMenu. Chat messages arriving through the pusher listener are
     * added to it in didReceiveMessage.
     */
    private var chatManager = ChatManager()
    private var menuItems = listOf<ITGMenuItem>()
    /**
     * Built from modules in loadMenu. displaySidebarByModule searches this list for injected
     * module names, so no module can open before loadMenu has run.
     */
    private var moduleItems = listOf<Module>()
    /**
     * Set by onStop. onStart re-runs the channel check only when this is true.
     */
    private var isStopped = false

    /**
     * Marked volatile so that a write made on one thread is visible to reads on another.
     * scheduleContent returns early while it is true.
     */
    @Volatile private var isVideoPaused = false

    /**
     * Set only by the two-argument constructor. Depending on its value, getChannelInfo may fetch a
     * shared design, and the wiki, product and close-option views may be skipped.
     */
    private var designType: DesignType = DesignType.DEFAULT
    /**
     * These bitmaps are passed to the poll, rating and trivia views. videoPaused resets them, and
     * onStop recycles them.
     */
    internal var timerSlices: MutableList<Bitmap> = ArrayList()

    /**
     * Created on first use. Every notice auto-close runnable is posted to this handler, which lets
     * handleNoticeShown cancel all pending ones with a single call.
     */
    private val noticeHandler: Handler by lazy(NoticeHandlerFactory)

    // endregion

    constructor(context: Context, designType: DesignType = DesignType.DEFAULT) : super(context) {
        // Only this constructor sets designType; the constructors used for XML inflation keep
        // DEFAULT.
        this.designType = designType
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }

    /**
     * Runs after the super constructor and before each secondary constructor's body. The layout's
     * child views therefore exist before any other member calls findViewById.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_itg_overlay, this, true)
    }

    /**
     * Constructors
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // The init block attaches the layout directly to this view, so the lookups with
        // `findViewById` resolve against its children.
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        initAttrs(attrs)
    }

    /**
     * Receives the XML attributes from the view constructors, but reads none of them.
     */
    private fun initAttrs(attrs: AttributeSet?) {
    }

    /**
     * Loads the overlay with required configuration
     */
    fun load(
        channelID: String,
        broadcasterName: String,
        environment: ITGEnvironment,
        language: String? = null,
        userBroadcasterForeignID: String? = null,
        userInitialName: String? = null
    ) {

        this.language = language
        this.channelID = channelID
        this.broadcaster = broadcasterName
        this.environment = environment
        this.userBroadcasterForeignID = userBroadcasterForeignID

        // An invalid name is dropped silently and the previous value is kept, so registration
        // sends whatever name was set before.
        if (userInitialName != null && ValidationUtils.isValidUsername(userInitialName)) {
            this.userInitialName = userInitialName
        }

        serviceManager.environment = environment
        // Clears any bottom padding set earlier. Call setBottomPaddingDp after load to keep a
        // margin.
        setBottomPaddingDp(0)

        // On a second load, the previous channel's content and connection are torn down first; on
        // the first load there is nothing to reset. Once isStarting is false, getState reports
        // Started, and videoPaused starts acting.
        if (!isStarting) {
            resetContents()
            pusher.close()
        }
        isStarting = false

        // Runs before the asynchronous channel check, so translations and RTL state exist before
        // any view is built from the responses.
        Translation.configure(this.language, this.context)
        checkChannel()
        prepareGestures()
        // Applies the portrait or landscape visibility rules right away, before any channel
        // content arrives.
        configureOrientation()
    }

    fun onStart() {
        if (isStopped) checkChannel()
    }

    private fun loadMenu() {
        Log.d(javaClass.simpleName, "load menu modules $modules")
        // Both lists are rebuilt from the current modules, so a refresh that changes the channel's
        // modules also changes the menu and which module injections can open.
        menuItems = ITGMenuItem.prepareMenuList(modules)
        moduleItems = Module.prepareModuleList(modules)
        findViewById<ITGMenu>(R.id.menu).configure(
            this.menuItems,
            this,
            this.designInfo,
            this.font,
            this.environment.resourceBaseURL
        )
        // Runs after configure, so the button's visibility reflects the modules that were just
        // loaded.
        setupMenuBtnIfAvailable()
        findViewById<ITGSidebar>(R.id.sidebar).listener = this
        findViewById<ITGSidebar>(R.id.sidebar).chatManager = this.chatManager
    }

    /** Carregar o btn do menu **/
    private fun setupMenuBtnIfAvailable() {
        val hasMenuOption = this.isMenuEnabled

        // The button's visibility is set only here. A later change to blockMenu or blockSidebar
        // does not show or hide the button until loadMenu runs again.
        findViewById<ImageButton>(R.id.openMenuButton)?.isVisible = hasMenuOption
        // In RTL the icon is turned half a turn so it points the other way.
        findViewById<ImageButton>(R.id.openMenuButton)?.rotation =
            if (isRTLEnabled()) 180f else 0f
        findViewById<ImageButton>(R.id.openMenuButton)?.setOnClickListener {
            // The menu state is checked again at click time, so the button follows the current
            // modules: it opens the menu (closing a sidebar page), or the sidebar when the menu
            // is off.
            if (isMenuEnabled) {
                showMenu()
                findViewById<ITGSidebar>(R.id.sidebar).closeCurrent()
            } else {
                findViewById<ITGSidebar>(R.id.sidebar).takeFocus()
                findViewById<ITGMenu>(R.id.menu).hide()
            }
        }
    }

    /**
     * Prepares overlay gestures for swipes
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun prepareGestures() {
        // Swipe and tap handling is attached only outside TV mode. If the UiModeManager service is
        // unavailable, nothing is attached.
        val manager = this.context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager ?: return
        if (manager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION)
            setOnTouchListener(SwipeGestureListener(this, context))
    }

    /**
     * Checks if the given channel is valid
     */
    private fun checkChannel() {
        // Loading continues only when the broadcaster's channel list contains channelID. A missing
        // channel or a failed request is only logged, and the overlay stays empty.
        serviceManager.checkChannels(this.broadcaster, this.designType) { channels, _ ->
            if (channels != null) {
                if (channels.any { it.channel == channelID }) {
                    loadChannel()
                } else {
                    Log.e("ITG", "Channel not found")
                }
            } else {
                Log.e("ITG", "Could not verify channel")
            }
        }
    }

    /**
     * Load required channel configurations
     */
    private fun loadChannel() {
        // Both calls start asynchronous requests and neither waits for the other. Channel content
        // can therefore be scheduled before a user or token exists.
        this.authenticate()
        this.getChannelInfo()
    }

    /** Initialize the pusher service if needed*/
    private fun initPusherIfNeeded() {
        // Acts only when no connection is open. For a channel that is not live, it turns live mode
        // off instead of connecting. For a live channel it connects and leaves isLiveMode as it
        // was.
        val isPusherNeeded = this.isPusherNeeded
        Log.d(javaClass.simpleName, "initPusherIfNeeded, $isPusherNeeded")
        if (pusher.isClosed()) {
            if (isPusherNeeded) this.startPusher()
            else {
                isLiveMode = false
            }
        }
    }

    /**
     * Refresh current overlay contents
     */
    fun refreshData() {
        // Re-authenticates and refetches with isRefresh set. On a refresh, clocks are rescheduled
        // from the estimated current video time instead of initialVideoTime.
        Log.d(this::class.simpleName, "Data refresh")
        this.authenticate()
        this.getChannelInfo(true)
    }

    /**
     * Function to implement on onBackPress
     * @return boolean indicating if the back press was consumed
     */
    fun handleBackPressIfNeeded(): Boolean {
        // Back closes only the topmost layer, checked in this order: popup, notice, sidebar (focus
        // then moves to a visible menu), menu, interaction. It returns false when nothing is open,
        // so the host can handle back itself.
        if (currentPopup != null) {
            this.closePopup(currentPopup!!, false)
            return true
        }
        if (currentNotice != null) {
            this.closeNotice(currentNotice!!)
            return true
        }
        if (this.findViewById<ITGSidebar>(R.id.sidebar).isVisible()) {
            this.closeSidebar()
            if (isMenuVisible()) {
                findViewById<ITGMenu>(R.id.menu).takeFocus()
            }
            return true
        }
        if (isMenuVisible()) {
            this.hideMenu()
            return true
        }
        if (currentInteraction != null) {
            this.closeInteraction(currentInteraction!!)
            return true
        }
        return false
    }

    /** Convert openMenuKey to keyEvent*/
    fun getMenuKeyEvent(): Int {
        // A when expression over the enum with no else branch, so adding an ITGKey value fails
        // compilation until the value is mapped here.
        return when (openMenuKey) {
            ITGKey.UP -> KeyEvent.KEYCODE_DPAD_UP
            ITGKey.DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
            ITGKey.LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
            ITGKey.RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
            ITGKey.MENU -> KeyEvent.KEYCODE_MENU
        }
    }

    /**
     * Process a new key event
     * This method is internally used to manage key actions
     * @param event the event to process
     */
    public fun receivedKeyEvent(event: KeyEvent) {
      // Sidebar key events
      val sidebar = findViewById<ITGSidebar>(R.id.sidebar)
      // Any key press restarts the sidebar's auto-close countdown, if the sidebar has one.
      sidebar?.resetAutoCloseIfAvailable()

      // Polls key events
      (currentInteraction as? ITGPollView)?.receivedKeyEvent(event)

      // Menu events
      val canHideMenu = openMenuKey == ITGKey.UP || openMenuKey == ITGKey.DOWN
      // The menu key is handled only when nothing else owns the screen: no interaction, no popup
      // and no visible sidebar. With LEFT, RIGHT or MENU as the key, the menu opens but never
      // closes here.
      if(isMenuEnabled && currentInteraction == null && currentPopup == null && !findViewById<ITGSidebar>(R.id.sidebar).isVisible() && event.keyCode == getMenuKeyEvent()){
        if(isMenuVisible()){
          if(canHideMenu) hideMenu()
        } else showMenu()
      }
    }

    /**
     * Close the current interaction or notice
     */
    public fun closeCurrentInteraction(){
      // Closes the interaction if there is one, otherwise the notice. A single call never closes
      // both.
      currentInteraction?.let { closeInteraction(it) }
      ?: run { currentNotice?.let { closeNotice(it) } }
    }

    /**
     * Check if there is any interaction
     * @return true if there is an interaction displayed
     */
    public fun isDisplayingInteraction(): Boolean = currentInteraction != null

    /**
     * Check if there is a popup
     * @return true if there is a popup
     */
    public fun isDisplayingPopup(): Boolean = currentPopup != null

    /**
     * Handle actions to be performed when the media is paused
     * @return true if the action was posted to the UI thread
     */
    public fun videoPaused(): Boolean = post {
      // Posted to the UI thread. Before load() has run, getState reports Starting and the pause is
      // ignored. Pending clock tasks are not cancelled here; only new scheduling is blocked while
      // isVideoPaused is set. The Boolean result only says whether the runnable was queued.
      if (getState()?.value == ViewState.Started) {
        isVideoPaused = true
        SpriteUtils.resetTimerSlices(timerSlices)
        sendAnalyticsEventSimple("Timers_paused")
      }
    }

    /**
     * Handle actions to be performed when the media starts to run
     * @param time the current timestamp of the video in milliseconds
     */
    public fun videoPlaying(time: Long) {
      isVideoPaused = false
      // Clocks are rescheduled when none are pending, or when the reported time or the wall clock
      // has drifted more than a second since the last schedule. For example, scheduled at video
      // 30000 ms two seconds ago: a reported time of 30500 ms is within 1000 ms, but the 2000 ms
      // wall-clock gap still triggers a reschedule.
      if(channelInfo != null && (timerList.isEmpty() || abs(time-lastClockRefreshTime) > 1000 || System.currentTimeMillis()-lastClockRefreshTimeStamp > 1000)) {
        removeAllTimers()
        channelInfo?.let { scheduleContent(it, time) }
      }
      else if(channelInfo == null){
        // Before channel info exists, the time is only remembered; startOverlay schedules from it
        // later.
        initialVideoTime = time
      }
    }

    /**
     * Enable or disable the live mode
     * @param enabled true to enable the live mode
     */
    public fun setLiveMode(enabled: Boolean) {
      Log.d(this.javaClass.simpleName, "setLiveMode $enabled")
      isLiveMode = enabled
    }

    /**
     * @param margin the size of the overlay bottom margin in dp
     */
    public fun setBottomPaddingDp(margin: Int) {
      // Replaces all padding: left, top and right are forced to 0.
      val px = context.convertDpToPixel(margin)
      setPadding(0, 0, 0, px)
    }

    /**
     * Closes the connection first, then the open interaction or notice. It then cancels pending
     * clocks and recycles the timer bitmaps. Only onStart after this stop fetches the channel
     * again.
     */
    public fun onStop(){
      pusher.close()
      closeCurrentInteraction()
      removeAllTimers()
      SpriteUtils.recycleSprites(timerSlices)
      isStopped = true
    }

    /**
     * Reset the contents when the view is destroyed
     */
    public fun onDestroyView() {
      resetContents()
    }

    /**
     * Is RTL enabled?
     * @return true if RTL enabled
     */
    public fun isRTLEnabled(): Boolean {
      return Translation.isRTL()
    }

    /**
     * Refresh the settings from the stored preferences
     */
    public fun refreshSettings(){
      blockMenu = preferences.getBlockMenu()
      blockNotifications = preferences.getBlockNotifications()
      blockSlip = preferences.getBlockSlip()
      blockSidebar = preferences.getBlockSidebar()
    }

    /**
     * Reset the contents
     */
    private fun resetContents() {
      // Clears channel data, answers and clock bookkeeping. It keeps the user, credits, expoints,
      // level, predictionWagers, injectionLogs and viewedClocks, so those survive a channel
      // reload.
      closeCurrentInteraction()
      removeAllTimers()

      channelInfo = null
      polls = ArrayList()
      predictions = ArrayList()
      ratings = ArrayList()
      wikis = ArrayList()
      products = ArrayList()
      pollAnswers = LinkedHashMap()
      triviaAnswers = LinkedHashMap()
      ratingAnswers = LinkedHashMap()
      predictionResults = LinkedHashMap()
      lastClockRefreshTime = 0
      lastClockRefreshTimeStamp = 0
      lastPausedClockID = null
      didHandleStartingInjections = false
    }

    /**
     * Cancel and remove all timers
     */
    internal fun removeAllTimers() {
      // TimerTask.cancel only prevents runs that have not started yet. The list is then cleared;
      // clock runnables that do fire also remove their own task.
      for (timer in timerList) {
        timer.cancel()
      }
      timerList.clear()
    }

    /**
     * Authenticate with the stored token, or register a new user if there is none
     */
    private fun authenticate(){
      // Without a stored token, a new registration runs and its token is saved; otherwise the
      // stored token is used to log in. Either failure is only logged and leaves user null. Later
      // answer calls then return early when preferences hold no token.
      val token = preferences.getUserToken()
      if(token == null) {
        serviceManager.register(broadcaster, channelID, userBroadcasterForeignID, userInitialName) { userResponse, _ ->
          userResponse?.let {
            this.setUser(it)
            preferences.setUserToken(it.token)
            sendAnalyticsEventSimple("Register")
            Log.d(this::class.simpleName, "Registered user: $it")
          }
          ?: run {
            Log.e(this::class.simpleName, "User registration failed")
          }
        }
      }
      else {
        serviceManager.login(token, broadcaster, channelID) { userResponse, _ ->
          userResponse?.let {
            this.setUser(it)
            sendAnalyticsEventSimple("Login_with_token")
            Log.d(this::class.simpleName, "User login: ${it.name}")
          }
          ?: run {
            Log.e(this::class.simpleName, "User login failed")
          }
        }
      }
    }

    /**
     * Set the current user
     * @param user the user to set
     */
    private fun setUser(user: User) {
      this.user = user
      // Server keys are cut at their first underscore so they match plain interaction ids:
      // "poll42_c7" becomes "poll42". If two keys cut to the same id, mapKeys keeps the later
      // entry.
      this.ratingAnswers = user.ratings?.mapKeys { it.key.substringBefore("_") }?.toMutableMap() ?: LinkedHashMap()
      this.pollAnswers = user.polls?.mapKeys { it.key.substringBefore("_") }?.toMutableMap() ?: LinkedHashMap()
      // Trivia entries keep only the answer text; a null answer is stored as an empty string.
      this.triviaAnswers = user.trivias?.mapKeys { it.key.substringBefore("_") }?.mapValues { it.value.answer ?: "" }?.toMutableMap() ?: LinkedHashMap()
      this.predictionResults = user.predictionsResults?.toMutableMap() ?: LinkedHashMap()
      // Wagers come from local preferences, not from the user record.
      this.predictionWagers = preferences.getWagers()?.toMutableMap() ?: LinkedHashMap()
      this.totalCredits = user.amount_of_credits_won ?: 0.0
      this.totalExpoints = user.expirience_points ?: 0.0
      // A numeric level takes precedence; otherwise the level is parsed from userLevel.
      this.level = user.level ?: UserLevel.parseAsIntUserLevel(user.userLevel)

      // The sidebar session falls back to "en" when no language was given to load.
      findViewById<ITGSidebar>(R.id.sidebar).sessionInfo = (SessionInfo(user,
        totalCredits, channelID, broadcaster, environment, language ?: "en"))
    }

    /**
     * Get the current points of the user
     * @return the credits, expoints and level of the user
     */
    // Some callers read it as a property.
    @get:JvmName("currentPointsInfoValue") private val currentPointsInfo get() = getCurrentPointsInfo()

    /**
     * Builds a new object from the three counters on each call. A view holding an earlier one sees
     * later changes only when updatePoints passes it a fresh one.
     */
    public fun getCurrentPointsInfo(): ITGPointsInfo {
      return ITGPointsInfo(totalCredits, totalExpoints, level)
    }

    // Started once load() has run.
    private fun getState(): Lazy<ViewState> = lazyOf(if (isStarting) ViewState.Starting else ViewState.Started)

    private enum class ViewState(public val value: Int) {
      Starting(0),
      Started(1)
    }

    private fun getChannelInfo(isRefresh: Boolean = false) {
        Log.d(javaClass.simpleName, "getChannelInfo channel $channelID broadcast $broadcaster language $language")

        // The whole body runs inside post, so field and view changes happen on the UI thread
        // whichever thread delivered the network callback. Any exception is printed and swallowed,
        // which can leave the fields partly updated.
        fun startOverlay(channelInfo: StreamerInfo?, designInfo: DesignInfo?) {
            post(Runnable {
                try {
                    // Both host requests fire before the channel data is applied. The top gap
                    // returned here is discarded.
                    listener?.overlayRequestedVideoTime()
                    listener?.overlayRequestedPortraitTopGap()
                    if (channelInfo != null) {
                        this.channelInfo = channelInfo
                        initPusherIfNeeded()
                        Translation.addContent(channelInfo.languages)
                        if (channelInfo.position != null) {
                            val position = channelInfo.position
                            // A position of 0 selects right-to-left and any other value selects
                            // left-to-right. A null position leaves the translation state and
                            // layout direction unchanged.
                            val isRTL = position != null && position == 0
                            Translation.setRTL(isRTL)
                            layoutDirection = if (isRTL) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
                        }
                        // Copies into new ArrayLists, so injections can add and replace entries
                        // without touching the lists held by StreamerInfo.
                        this.polls = ArrayList(channelInfo.polls ?: emptyList())
                        this.ratings = ArrayList(channelInfo.ratings ?: emptyList())
                        this.predictions = ArrayList(channelInfo.predictions ?: emptyList())
                        this.wikis = ArrayList(channelInfo.wikis ?: emptyList())
                        this.products = ArrayList(channelInfo.products ?: emptyList())
                        // A design fetched separately takes precedence over the channel's own
                        // designs.
                        this.designInfo = designInfo ?: channelInfo.designs
                        this.font = channelInfo.getFontsAsObject()
                        this.modules = channelInfo.modules
                        RemoteFontManager.prepareFont(context, this.font, environment.resourceBaseURL)
                        imagePreloader.preload(designInfo, environment.resourceBaseURL, context)
                        loadMenu()
                        imagePreloader.preload(designInfo, environment.resourceBaseURL, context)
                        val sidebar = findViewById<ITGSidebar>(R.id.sidebar)
                        sidebar.categoryId = channelInfo.categoryId
                        // On a refresh, clocks are rescheduled only while playing, starting from
                        // lastClockRefreshTime plus the wall time elapsed since then. Scheduled at
                        // video 30000 ms, 5000 ms ago, gives 35000 ms. With no earlier schedule
                        // the time is 0, and every smart-TV clock qualifies.
                        if (isRefresh) {
                            if (isPlaying) {
                                var videoTime: Long = 0
                                val lastClockTimeStamp = lastClockRefreshTimeStamp
                                if (lastClockTimeStamp != 0L) {
                                    videoTime = lastClockRefreshTime + (System.currentTimeMillis() - lastClockRefreshTimeStamp)
                                }
                                removeAllTimers()
                                scheduleContent(channelInfo, videoTime)
                            }
                        } else {
                            // The first load schedules from the last reported video time. After
                            // 2000 ms, InjectionsWaitTask posts the handling of injections that
                            // started before the overlay was ready.
                            scheduleContent(channelInfo, initialVideoTime)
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

        // When the channel has no main-slip general settings and designType is the non-default
        // type checked here, a shared design is fetched first and passed along. Otherwise null is
        // passed, and startOverlay uses the channel's own designs.
        val prepareOverlay: (StreamerInfo?, DesignInfo?) -> Unit = PrepareOverlayCallback(::startOverlay, this)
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

    /**
     * Schedules one TimerTask for each eligible clock, with delays counted from the given video
     * time in ms. A clock qualifies if it is marked for smart TV, lies more than one second ahead
     * (or time is 0), is not the last paused clock, and is not a once-per-user clock already
     * viewed.
     */
    internal fun scheduleContent(channelInfo: StreamerInfo, time: Long = 0) {
        // While paused, nothing is scheduled and the refresh bookkeeping is left unchanged.
        if (isVideoPaused) {
            return
        }
        lastClockRefreshTime = time
        lastClockRefreshTimeStamp = System.currentTimeMillis()
        for (clock in channelInfo.clocks ?: emptyList()) {
            // clock.time is in seconds, so 75 gives 75000 ms. With time at 60000, 75000 > 61000
            // and the task fires after 15000 ms; a clock at 60.5 s would fail the check and be
            // skipped.
            val clockTime = clock.time.toLong() * 1000
            val once = clock.once_per_user ?: false
            if (clock.smartTV == true && (clockTime > time + 1000 || time == 0.toLong())
                && clock.id != lastPausedClockID && (!once || !viewedClocks.contains(clock.id))
            ) {
                val timer = Timer("SettingUp", false)
                val timeToStart = clockTime - time
                val myTask: TimerTask = object : TimerTask() {
                    override fun run() {
                        // The task runs on the timer's own thread and reaches the UI only through
                        // an Activity context. With any other context, the clock is dropped when
                        // it fires.
                        val activity: Activity? = context as? Activity
                        activity?.runOnUiThread(
                            ScheduledClockRunnable(
                            this@ITGOverlayView, clock, this, once
                        ))
                    }
                }
                timer.schedule(myTask, timeToStart)
                // Recorded so that removeAllTimers can cancel the task; ScheduledClockRunnable
                // removes it again when it runs.
                timerList.add(myTask)
            }
        }
    }

    fun handlePreviousInjections() {
        // The flag is set before any early return, so handleRecoveredInjection is unblocked even
        // when nothing is shown here.
        this.didHandleStartingInjections = true
        val channelInfo = this.channelInfo ?: return
        val injections = channelInfo.injections ?: return
        // Only the latest smart-TV injection is considered; older ones are ignored. A timestamp of
        // zero or less means none is shown.
        val lastInjection = injections.filter { it.smartTV == true }.maxByOrNull { it.injection_timestamp } ?: return
        if (lastInjection.injection_timestamp <= 0) {
            return
        }
        val log = lastInjection.getInjectionLog()
        // An injection already logged, whether by this path or by a live event, is not shown
        // again.
        if (injectionLogs.any { it.matches(log) }) { return }
        val injectionEndTime = lastInjection.injection_timestamp + lastInjection.timeToStay
        // Timestamps here are in seconds. An injection at 1000 with timeToStay 30 ends at 1030. At
        // now = 1020, 10 s remain, which is above 5, so it opens with a display time of 10.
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
            // The injection is logged before display, so a live event for the same injection
            // arriving meanwhile is skipped.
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

    /**
     * Gates are checked in this order: the user closed the overlay, the conditions are unmet,
     * portrait hiding applies, or slips are blocked. Module injections carry simpleModule and pass
     * the slip block. The setup is saved before deciding how to show the interaction, even if it
     * never appears.
     */
    internal fun displayInteraction(id: String, type: String, options: InteractionOptions, isRetry: Boolean = false, simpleModule: String? = null) {
        if (preferences.isClosed) {
            Log.e("ITG", "User disabled ITG interaction")
            return
        } else if (!validateConditions(options.conditional)) return
        if (hideInPortraitMode && this.isPortrait()) return
        if (blockSlip && simpleModule == null) return
        this.lastInteractionSetup = InteractionSetup(id, type, options, false, simpleModule, System.currentTimeMillis())
        // When an interaction is already open, the same id is ignored. A different id replaces the
        // open one only after continueIfDisplayable agrees. The old interaction closes first and
        // the new one opens 600 ms later, once the close animation has run.
        if (this.currentInteraction != null) {
            if ((this.currentInteraction as? ITGInteraction)?.getID() == id) return
            continueIfDisplayable(id, type, options) { triviaModel ->
                if (this.currentInteraction != null) {
                    this.closeInteraction(this.currentInteraction!!)
                    // didClose = true stops handleInteractionCompleted from scheduling an
                    // auto-close for the view being replaced. A video paused by that view is still
                    // resumed.
                    this.handleInteractionCompleted(true)
                }
                Timer("SettingUp", false).schedule(600) {
                    (context as? Activity)?.runOnUiThread {
                        completeDisplayInteraction(id, type, options, simpleModule, triviaModel)
                    }
                }
            }
        } else if (this.animating) {
            // Try once more after the running animation has had time to finish
            if (!isRetry) {
                // While a close animation runs, one retry is scheduled after 2000 ms. If the retry
                // finds an animation again, it is dropped.
                val timer = Timer("AnimationWaiting", false)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        (context as? Activity)?.runOnUiThread(DisplayInteractionDelayedRunnable(this@ITGOverlayView, id, type, options, simpleModule))
                    }
                }, 2_000)
            }
        } else {
            this.completeDisplayInteraction(id, type, options, simpleModule)
        }
    }

    /**
     * Matches types by case-insensitive substring, so "polls" and "predictions" also match.
     * Answered polls, predictions and ratings stop here only when hideAnswered is set. A quiz
     * needs a token and a fetched question, and a failed fetch ends silently.
     */
    private fun continueIfDisplayable(id: String, type: String, options: InteractionOptions, continueCommand: (Trivia?) -> Unit) {
        when {
            type.contains("poll", true) -> if (!options.hideAnswered || !this.pollAnswers.containsKey(id)) continueCommand(null)
            // Predictions and polls share pollAnswers, so either kind counts as answered by the
            // same map.
            type.contains("prediction", true) -> if (!options.hideAnswered || !this.pollAnswers.containsKey(id)) continueCommand(null)
            type.contains("rating", true) -> if (!options.hideAnswered || !this.ratingAnswers.containsKey(id)) continueCommand(null)
            type.contains("quiz", true) -> {
                // Falls back to the stored token when no user has loaded yet; with neither, the
                // quiz is not shown.
                val token = this.user?.token ?: preferences.userToken ?: return
                serviceManager.getTriviaQuestion(id, token, channelID, broadcaster) { triviaModel, _ ->
                    if (triviaModel != null) continueCommand(triviaModel)
                }
            } else -> continueCommand(null)
        }
    }

    /**
     * Compares exact type strings, unlike continueIfDisplayable; an unknown type or an id missing
     * from its list shows nothing. It re-checks currentInteraction and animating because it can
     * run after a 600 ms or 2000 ms delay.
     */
    internal fun completeDisplayInteraction(justID: String, type: String, options: InteractionOptions, simpleModule: String? = null, trivia: Trivia? = null) {
        Log.d(this.javaClass.simpleName, "completeDisplayInteraction $justID $type $options $simpleModule")
        if (this.currentInteraction != null || this.animating) return
        when (type) {
            "notice" -> {
                // handlePredictionWin stores the notice data; without it nothing opens. The notice
                // is consumed once, and its auto-close defaults to 8 s.
                if (this.noticeInfo == null) return
                this.displayWinNoticeAsActivity(this.noticeInfo!!)
                this.noticeInfo = null
                this.handleInteractionStart(options.pause, options.closeAfter, true, options.feedbackTime ?: 8, "")
            }
            "poll", "polls" -> {
                if (options.hideAnswered && pollAnswers.containsKey(justID)) return
                val poll = this.polls.firstOrNull { it.id == justID } ?: return
                this.displayPoll(poll, options.time)
                // didAnswer is true when this poll already has a stored answer. An answered poll
                // does not pause the video, and with closeAfter set its auto-close is scheduled at
                // once.
                this.handleInteractionStart(options.pause, options.closeAfter, this.pollAnswers.containsKey(poll.id), options.feedbackTime ?: this.defaultAutoCloseTime, justID)
            }
            "prediction", "predictions" -> {
                if (options.hideAnswered && pollAnswers.containsKey(justID)) return
                val poll = this.predictions.firstOrNull { it.id == justID } ?: return
                this.displayPoll(poll, options.time)
                this.handleInteractionStart(options.pause, options.closeAfter, this.pollAnswers.containsKey(poll.id), options.feedbackTime ?: this.defaultAutoCloseTime, justID)
            }
            "rating" -> {
                if (options.hideAnswered && ratingAnswers.containsKey(justID)) return
                val rating = this.ratings.firstOrNull { it.id == justID } ?: return
                this.displayRating(rating, options.time)
                this.handleInteractionStart(options.pause, options.closeAfter, this.ratingAnswers.containsKey(rating.id), options.feedbackTime ?: this.defaultAutoCloseTime, justID)
            }
            "quiz" -> {
                val showTrivia: (Trivia) -> Unit = { triviaModel ->
                    this.displayTrivia(triviaModel, options.time)
                    this.handleInteractionStart(options.pause, options.closeAfter, false, options.feedbackTime ?: this.defaultAutoCloseTime, justID)
                }
                // A question prefetched by continueIfDisplayable is reused. On a direct call
                // without one, the question is fetched here.
                if (trivia != null) {
                    showTrivia(trivia)
                } else {
                    val token = this.user?.token ?: preferences.userToken ?: return
                    serviceManager.getTriviaQuestion(justID, token, channelID, broadcaster) { triviaModel, _ ->
                        if (triviaModel != null) showTrivia(triviaModel)
                    }
                }
            }
            "wiki", "wikis" -> {
                if (this.designType == DesignType.KIDOODLE) return
                val wiki = this.wikis.firstOrNull { it.id == justID } ?: return
                // A wiki typed "notification" goes to the side notice area, and its time is used
                // as the notice's auto-close seconds. Other wikis open as an interaction that
                // never auto-closes.
                if (wiki.type == "notification") {
                    this.displayWikiNotice(wiki, options.pause, options.time.toLong(), justID)
                } else {
                    this.displayWiki(wiki, options.time)
                    this.handleInteractionStart(options.pause, false, false, options.feedbackTime ?: 5, justID)
                }
            }
            "product", "products" -> {
                if (this.designType == DesignType.KIDOODLE) return
                val product = this.products.firstOrNull { it.id == justID } ?: return
                this.displayProduct(product, options.time)
                this.handleInteractionStart(options.pause, false, false, options.feedbackTime ?: 5, justID)
            }
            "module" -> {
                if (simpleModule == null) return
                // The module's time is in seconds and is converted to ms for the sidebar: 20
                // becomes 20000.
                this.displaySidebarByModule(simpleModule, options.time * 1_000L)
            }
        }
    }

    /**
     * Pauses only for an unanswered interaction, and records its id so that clock is not
     * rescheduled. Stores closeAfter and the auto-close seconds for handleInteractionCompleted.
     */
    internal fun handleInteractionStart(pause: Boolean, closeAfter: Boolean, didAnswer: Boolean, autoCloseTime: Long, id: String) {
        Log.d(this.javaClass.simpleName, "handleInteractionStart pause $pause closeAfter $closeAfter didAnswer $didAnswer autocloseTime $autoCloseTime id $id")
        if (pause && !didAnswer) {
            this.listener?.overlayRequestedPause()
            this.lastPausedClockID = id
        }
        this.didInteractionPauseVideo = pause && !didAnswer
        this.willAutoClose = closeAfter
        this.autoCloseTime = autoCloseTime
        // Already answered with closeAfter set: the auto-close is scheduled right away instead of
        // waiting for an answer.
        if (didAnswer && this.willAutoClose) {
            this.handleInteractionCompleted()
        }
    }

    private fun displayPoll(poll: Poll, time: Int) {
        try {
            Log.d(this::class.simpleName, "Showing POLL ${poll.name} $time")
            val answer = pollAnswers[poll.id]
            // A custom view from layoutListener gets the same configure call and listener as the
            // default one.
            val pollView = layoutListener?.customPollView() ?: ITGPollView(context, false, designType)
            pollView.configure(poll, answer, time, currentPointsInfo, environment, designInfo, font, timerSlices)
            pollView.listener = this
            setupExtraInfoArea(pollView)
            showInteractionView(pollView, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every view passed here must contain userAreaButton; the other buttons are looked up with
     * safe calls. On TV with showUserAreaButton set, the user-area button replaces the menu
     * button. Otherwise the menu button and its label show only on TV while the menu is enabled.
     */
    private fun setupExtraInfoArea(view: View) {
        view.findViewById<Button>(R.id.userAreaButton).setOnClickListener {
            // currentPointsInfo is never null, so this block always runs. With
            // customUserAreaAction set, userAreaTap notifies the listener and the check below
            // skips a second call. Without it, userAreaTap opens its own view and the listener is
            // also told.
            currentPointsInfo?.let {
                showUserAreaPopup()
                if (!customUserAreaAction) listener?.overlayClickedUserArea()
            }
        }

        val isTV = isTV(context)

        //user config
        if (showUserAreaButton && isTV) {
            view.findViewById<Button>(R.id.menuButton)?.visibility = View.GONE
            view.findViewById<Button>(R.id.userAreaButton)?.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.itg_bottom_btn_center)?.visibility = View.VISIBLE
        }
        //check menu enabled
        else if (isMenuEnabled) {
            view.findViewById<Button>(R.id.menuButton)?.visibility = if(isTV) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.itg_bottom_btn_center)?.visibility = if(isTV) View.VISIBLE else View.GONE
            view.findViewById<Button>(R.id.menuButton)?.setOnClickListener {
                showMenu()
            }
        }else {
            view.findViewById<Button>(R.id.menuButton)?.visibility = View.GONE
            view.findViewById<TextView>(R.id.itg_bottom_btn_center)?.visibility = View.GONE
        }


    }

    private fun displayRating(rating: Rating, time: Int) {
        Log.d(this::class.simpleName, "Showing RATING ${rating.name}")
        val answer = ratingAnswers[rating.id]
        val ratingView = layoutListener?.customRatingView() ?: ITGRatingView(context, false, designType)
        try {
            ratingView.configure(rating, answer, time, currentPointsInfo, environment, designInfo, font, timerSlices)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ratingView.listener = this
        setupExtraInfoArea(ratingView)
        showInteractionView(ratingView, true)
    }

    internal fun displayTrivia(trivia: Trivia, time: Int) {
        try {
            Log.d(this::class.simpleName, "Showing TRIVIA ${trivia.question.question}")
            val triviaView = layoutListener?.customTriviaView() ?: ITGTriviaView(context, false, designType)
            triviaView.configure(trivia, time, currentPointsInfo, environment, designInfo, font, timerSlices)
            triviaView.listener = this
            setupExtraInfoArea(triviaView)
            showInteractionView(triviaView, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun displayWiki(wiki: Wiki, time: Int) {
        Log.d(this::class.simpleName, "Showing WIKI $wiki")
        val wikiView = layoutListener?.customWikiView() ?: ITGWikiView(context, false)
        wikiView.configure(wiki, time, currentPointsInfo, environment.resourceBaseURL, designInfo, font)
        wikiView.listener = this
        setupExtraInfoArea(wikiView)
        showInteractionView(wikiView, true)
    }

    private fun displayProduct(product: Product, time: Int) {
        Log.d(this::class.simpleName, "Showing PRODUCT ${product.name}")
        val productView = layoutListener?.customProductView() ?: ITGProductView(context, false)
        val phone = preferences.phone
        // The last argument is true only when no popup is open.
        productView.configure(product, phone, time, currentPointsInfo, environment.resourceBaseURL, designInfo, font, currentPopup == null)
        productView.listener = this
        setupExtraInfoArea(productView)
        showInteractionView(productView, true)
    }

    /**
     * Opens like any interaction but sends no view analytics event. It is skipped for the same
     * design type that skips wikis and products.
     */
    internal fun displayCloseOptions() {
        if (designType == DesignType.KIDOODLE) return
        Log.d(this::class.simpleName, "Showing CLOSE OPTIONS")
        val closeOptions = layoutListener?.customCloseOptionsView() ?: ITGCloseOptionsView(context, false)
        closeOptions.configure(environment.resourceBaseURL, designInfo, font)
        closeOptions.listener = this
        showInteractionView(closeOptions, false)
    }

    /**
     * Views that are not ITGInteraction are ignored. The view is added to the container and slides
     * in from the configured direction. It then becomes currentInteraction, and the focus request,
     * video height adjustment and sidebar margin follow in that order.
     */
    private fun showInteractionView(view: ViewGroup, sendAnalytics: Boolean) {
        if (view !is ITGInteraction) return
        findViewById<LinearLayout>(R.id.container).addView(view)
        val animation = if (animationType == ITGAnimationType.FROM_BOTTOM)
                            AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
                        else
                            AnimationUtils.loadAnimation(context, R.anim.slide_left_in)
        view.animation = animation
        view.startAnimation(animation)
        currentInteraction = view
        interactionGetFocusIfNeeded(view)
        interactionAdjustVideoSize()
        if (sendAnalytics) {
            val analyticsInfo = view.getAnalyticsInfo()!!
            sendAnalyticsEvent(analyticsInfo, "view")
        }
        resizeSidebar()
    }

    /**
     * There are four layers: interaction, popup, sidebar and menu. Each helper below lets its
     * layer take focus only when none of the other three is active, and releases focus to the host
     * only under the same condition. The host therefore sees one request per layer change, not one
     * per layer.
     */
    private fun interactionGetFocusIfNeeded(interactionView: ViewGroup) {
        if (interactionView !is ITGInteraction) return
        if (currentPopup == null && !isSidebarVisible && !isMenuVisible) {
            interactionView.startFocus()
            listener?.overlayRequestedFocus(interactionView.getInitialFocusView())
        }
    }

    private fun popupRequestFocusIfNeeded(popupView: ViewGroup) {
        if (popupView !is ITGFocusableView) return
        if (currentInteraction == null && !isSidebarVisible && !isMenuVisible) {
            listener?.overlayRequestedFocus(popupView.getInitialFocusView())
        }
    }

    private fun sidebarRequestFocusIfNeeded(page: ViewGroup) {
        if (page !is ITGSidebarPage) return
        if (currentInteraction == null && currentPopup == null && !isMenuVisible) {
            listener?.overlayRequestedFocus(page.viewToInitialFocus() ?: page)
        }
    }

    private fun menuRequestFocusIfNeeded() {

        if (currentInteraction == null && currentPopup == null && !isSidebarVisible) {
            val menu = findViewById<ITGMenu>(R.id.menu)
            listener?.overlayRequestedFocus(menu.viewToInitialFocus() ?: menu)
        }
    }

    private fun interactionReleaseFocusIfNeeded() {
        if (currentPopup == null && !isSidebarVisible && !isMenuVisible) {
            // The flag asks the host to show the account popup. Evaluating it also records the
            // current answer count, so it can be true at most once per count.
            listener?.overlayReleasedFocus(shouldShowAccountPopup())
        }
    }

    private fun popupReleaseFocusIfNeeded() {
        if (currentInteraction == null && !isSidebarVisible && !isMenuVisible) {
            listener?.overlayReleasedFocus(false)
        }
    }

    private fun sidebarReleaseFocusIfNeeded() {
        if (currentInteraction == null && currentPopup == null && !isMenuVisible) {
            listener?.overlayReleasedFocus(false)
        }
    }

    private fun menuReleaseFocusIfNeeded() {
        if (currentInteraction == null && currentPopup == null && !isSidebarVisible) {
            listener?.overlayReleasedFocus(false)
        }
    }

    /**
     * Never applied in portrait, so the dp value is 86 whenever this point is reached: 172 px at
     * density 2.0, passed to the host as the height to shrink the video by.
     */
    private fun interactionAdjustVideoSize() {
        if (isPortrait()) return
        val dp = if (isTV(context)) 86 else if (isPortrait()) 64 else 86
        val height = context.convertDpToPixel(dp).toFloat()
        listener?.overlayResizeVideoHeight(height)
    }

    private fun interactionResetVideoHeight() {
        listener?.overlayResetVideoHeight()
    }

    // ** Poll answer listener ********************************************************************
    override fun showNotEnoughPoints() {
        // Replaces any current notice without playing its exit animation. Shows the credit
        // shortfall and auto-closes after 10 s without pausing.
        if (hideInPortraitMode && isPortrait()) {
            return
        }

        Log.d(this::class.simpleName, "Showing Not Enough Points Notice")

        if (currentNotice != null) {
            findViewById<LinearLayout>(R.id.noticeContainer).removeView(currentNotice)
        }

        val notice = ITGNotEnoughPoints(context, false)
        notice.configure(totalCredits, NOTICE_HIDE_DELAY_MS, designInfo, font, this.environment.resourceBaseURL)
        findViewById<LinearLayout>(R.id.noticeContainer).addView(notice)

        val animation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in)
        notice.animation = animation
        notice.startAnimation(animation)

        currentNotice = notice

        this.handleNoticeShown(false, NOTICE_HIDE_DELAY_SEC, notice.getID())

    }

    /**
     * Returns before any request when no token is stored. handleInteractionCompleted runs right
     * after the request is sent, not when the response arrives, so the auto-close countdown starts
     * at submission.
     */
    override fun didSelectPollAnswer(answer: String, pollID: String, pollType: String, wager: Int?, wagerWin: Int?, onCompleted: () -> Unit) {
        val token = preferences.getUserToken() ?: return

        this.serviceManager.answerPoll(
            token,
            channelID,
            broadcaster,
            pollID,
            answer,
            wager,
        ) { response, _ ->

            response?.let {
                // onCompleted is posted to the UI thread for any non-null response, whether the
                // answer was accepted or not.
                post(onCompleted)
            }

            if ((response?.answer?.isAnswered == true) && !forceErrorDisplay) {
                pollAnswers[pollID] = answer
                totalAnswers++

                if (pollType == "prediction") {
                    val th: Poll? = (this.predictions + this.polls).find { x -> x.id == pollID }
                    if (th != null) {
                        this.channelInfo?.let {
                            // The pending result is stored under pollID + "_____" + channel id,
                            // such as "p1_____c9"; handlePredictionWin and getPredictionsInfo look
                            // it up by the same key.
                            val resultID = pollID + "_____" + it.id
                            val predictionResult = PredictionResult(0, answer, "pending")
                            predictionResults[resultID] = predictionResult
                        }
                    }

                    // The stake is deducted immediately and the wager is saved, so a later win can
                    // pay wagerWin. With wager 100 and wagerWin 250, credits stay 100 lower until
                    // a win adds 250.
                    if (wager != null && wagerWin != null) {
                        this.predictionWagers[pollID] = WagerInfo(pollID, wager, wagerWin, null)
                        totalCredits -= wager
                        preferences.setWagers(predictionWagers)
                    }
                }

                val expointsGiven = response!!.answer!!.expoints_given
                val giftPoints = response!!.answer!!.giftPointsGiven

                // Points are applied when expoints were given, when a gift value is present, or
                // when a wager was placed. A gift of 0 or less adds nothing to credits.
                if ((expointsGiven > 0) || (giftPoints != null) || (wager != null)) {

                    val addExpoints = expointsGiven
                    val addGiftpoints: Double = if (giftPoints != null && giftPoints > 0) giftPoints else 0.0

                    totalExpoints += addExpoints
                    // A level that cannot be parsed keeps the previous level.
                    level = if (response.answer?.userLevel != null) {
                        UserLevel.parseAsIntUserLevel(response?.answer!!.userLevel) ?: level
                    } else {
                        level
                    }

                    totalCredits += addGiftpoints

                    (context as? android.app.Activity)?.runOnUiThread {
                        (currentInteraction as? ITGInteraction)?.updatePoints(currentPointsInfo)
                    }

                }

                (context as? android.app.Activity)?.runOnUiThread {
                    (currentInteraction as? ITGInteraction)?.getAnalyticsInfo()?.let { i ->
                        this.sendAnalyticsEvent(i, "engage")
                    }
                }

            }
            else {
                // repeated is true when the server reports the answer as not accepted. It is false
                // when there was no response or when forceErrorDisplay overrode a success; the
                // view chooses its error message from it.
                val repeated = (response?.answer?.isAnswered == false)

                Log.e(this::class.simpleName, "Failed to answer poll")

                (context as? android.app.Activity)?.runOnUiThread {
                    (currentInteraction as? ITGPollView)?.showError(repeated)
                }

            }
        }

        handleInteractionCompleted()

    }

    // ** Rating answer listener ******************************************************************
    override fun didSelectRatingAnswer(answer: Int, ratingID: String, onCompleted: () -> Unit) {
        // Follows the same flow as polls, without wagers. The stored answer is the rating number
        // as a string, e.g. 4 becomes "4".
        val token = preferences.getUserToken() ?: return

        this.serviceManager.answerRating(
            token,
            channelID,
            broadcaster,
            ratingID,
            answer,
        ) { response, _ ->

            response?.let {
                post(onCompleted)
            }

            if ((response?.answer?.isAnswered == true) && !forceErrorDisplay) {
                ratingAnswers[ratingID] = answer.toString()
                totalAnswers++
                
                val expointsGiven = response!!.answer!!.expoints_given
                val giftPoints = response!!.answer!!.giftPointsGiven

                if ((expointsGiven > 0) || (giftPoints != null)) {

                    val addExpoints = expointsGiven
                    val addGiftpoints: Double = if (giftPoints != null && giftPoints > 0) giftPoints else 0.0

                    totalExpoints += addExpoints
                    level = if (response.answer?.userLevel != null) {
                        UserLevel.parseAsIntUserLevel(response?.answer!!.userLevel) ?: level
                    } else {
                        level
                    }

                    totalCredits += addGiftpoints

                    (context as? android.app.Activity)?.runOnUiThread {
                        (currentInteraction as? ITGInteraction)?.updatePoints(currentPointsInfo)
                    }
                }
                
                (context as? android.app.Activity)?.runOnUiThread {
                    (currentInteraction as? ITGInteraction)?.getAnalyticsInfo()?.let { i ->
                        this.sendAnalyticsEvent(i, "engage")
                    }
                }

            }
            else {
                val repeated = (response?.answer?.isAnswered == false)

                Log.e(this::class.simpleName, "Failed to answer rating")

                (context as? android.app.Activity)?.runOnUiThread {
                    (currentInteraction as? ITGRatingView)?.showError(repeated)
                }

            }
        }

        handleInteractionCompleted()

    }

    /**
     * Unlike polls and ratings, onCompleted is posted even when the response is null.
     */
    override fun didSelectTriviaAnswer(answer: String, triviaID: String, onCompleted: () -> Unit) {
        val token = preferences.userToken
        if(token == null) {
            return
        }

        serviceManager.answerTrivia(token, this.channelID, this.broadcaster, triviaID, answer) { response, _ ->
            this.post {
                onCompleted()
            }

            // Only an accepted answer counts. isCorrect decides only whether pointsGiven is added
            // when the server sends no total.
            val didAnswerCorrectly = if(response == null) {
                false
            }
            else {
                response.answer?.isAnswered == true
            }

            run {
                if(didAnswerCorrectly && !forceErrorDisplay) {
                    this.triviaAnswers[triviaID] = answer
                }
                if (didAnswerCorrectly && response!!.answer != null && !forceErrorDisplay) {
                    // Server totals replace the local ones when present; otherwise increments are
                    // added. Credits of 50 with no total and a correct answer worth 10 become 60,
                    // and a gift of 5 then makes 65. Expoints follow the same rule.
                    if(response!!.answer!!.total_points != null) {
                        this.totalCredits = response!!.answer!!.total_points!!
                    }
                    else if(response!!.answer!!.isCorrect && response!!.answer!!.pointsGiven != null) {
                        this.totalCredits += response!!.answer!!.pointsGiven!!
                    }

                    if(response!!.answer!!.total_expoints != null) {
                        this.totalExpoints = response!!.answer!!.total_expoints!!
                    }
                    else if(response!!.answer!!.expoints_given > 0) {
                        this.totalExpoints += response!!.answer!!.expoints_given
                    }

                    this.level = response!!.answer!!.userLevel?.let { UserLevel.parseAsIntUserLevel(it) } ?: this.level

                    if(response!!.answer!!.giftPointsGiven != null && response!!.answer!!.giftPointsGiven!! > 0) {
                        this.totalCredits += response!!.answer!!.giftPointsGiven!!
                    }

                    (context as? Activity)?.runOnUiThread {
                        (this.currentInteraction as? ITGInteraction)?.updatePoints(currentPointsInfo)
                        // The answer result goes to the view only if the open interaction is still
                        // the trivia view.
                        response.answer?.let { (this.currentInteraction as? ITGTriviaView)?.didGetAnswerResult(it) }
                        (this.currentInteraction as? ITGInteraction)?.getAnalyticsInfo()?.let {
                            sendAnalyticsEvent(it, "engage")
                        }
                    }
                    this.totalAnswers++
                }
                else {
                    val repeated = response?.answer?.isAnswered == false
                    Log.e(this::class.simpleName, "Failed to answer trivia")

                    (context as? Activity)?.runOnUiThread {
                        (this.currentInteraction as? ITGTriviaView)?.showError(repeated)
                    }
                }
            }
        }
        handleInteractionCompleted()
    }

    override fun didEndPoll() {
        handleInteractionCompleted()
    }

    override fun openPersonalArea(product: Product) {
        displayPersonalAreaView(product)
    }

    override fun onBuyBtnClicked(product: Product) {
        this.sendAnalyticsEvent(AnalyticsInfo("Products", product.id), "engage")
    }

    override fun didRequestBuySMS(productID: String, countryCode: String, phone: String) {
        didRequestBuySMS(productID, countryCode, phone, true)
    }

    override fun didRequestBuySMS(
        productID: String,
        countryCode: String,
        phone: String,
        save: Boolean
    ) {
        val token = preferences.userToken
        if(token == null) {
            return
        }

        // The check applies to the joined string. A joined number that starts with 00, or has any
        // length other than 10, is sent unchanged.
        var phoneNumber = "$countryCode$phone"
        // a local 10-digit number gets its leading 0 replaced by the +972 country code
        if(phoneNumber.length == 10 && phoneNumber.startsWith("0") && !phoneNumber.startsWith("00")) {
            phoneNumber = phoneNumber.removePrefix("0")
            phoneNumber = "+972$phoneNumber"
        }

        serviceManager.buyProduct(
            productID,
            phoneNumber,
            this.broadcaster,
            token,
            this.language,
            BuySmsCallback(save, this, countryCode, phone, productID)
        )
        // Completion runs as soon as the purchase request is sent, before the callback reports
        // success.
        handleInteractionCompleted()
    }

    /**
     * From a view: closes that view and lets preferences disable the close counter. Without a
     * view, only the stored close option changes.
     */
    override fun didSelectCloseOption(option: CloseOption, view: ViewGroup) {
        setClosed(view, option, true)
    }

    override fun didSelectCloseOption(option: CloseOption) {
        setClosed(null, option, false)
    }

    /**
     * Only closes made with the button on a view that has analytics info are counted. When the
     * count returned by the preferences reaches closePopupTrigger (3 by default), the counter
     * resets and the close options open 800 ms later, after the current view has slid out.
     */
    override fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean) {
        val analyticsInfo = (view as ITGInteraction).getAnalyticsInfo()
        if(fromButton && analyticsInfo != null) {
            sendAnalyticsEvent(analyticsInfo, "close")
            val closeCounter = preferences.incrementCloseCounter()
            // The options show once closePopupTrigger counted closes have been reached.
            if(closeCounter >= closePopupTrigger) {
                preferences.resetCloseCounter()
                Timer("closeOptions", false).schedule(
                    object : TimerTask() {
                        override fun run() {
                            (context as? Activity)?.runOnUiThread(
                                CloseInteractionPrepareRunnable(
                                    this@ITGOverlayView
                                )
                            )
                        }
                    }, 800
                )
            }
        }
        closeInteraction(view)
    }

    // The top margin that closePopup restores for landscape, when one was saved.
    private var originalLandscapeGap: Int? = null

    private fun closeInteractionAfterAnimation(overlay: ITGOverlayView, view: ViewGroup) {
        overlay.findViewById<LinearLayout>(R.id.container).removeView(view as View)
        overlay.animating = false
    }

    /**
     * Returns at once while another close is animating, leaving all state untouched. Otherwise it
     * marks animating, releases focus, restores the video height and removes the view once the
     * animation has run; with animated = false the view is removed immediately.
     */
    fun closeInteraction(view: ViewGroup?, animated: Boolean = true) {
        // ignore while a close animation is running
        if(animating) return

        // remove the view
        if(view != null) {
            animating = true
            (view as ITGInteraction).setIsClosing()
            interactionReleaseFocusIfNeeded()
            interactionResetVideoHeight()
            if(animated) {
                val animationID = when(animationType) {
                    ITGAnimationType.FROM_BOTTOM -> R.anim.slide_bottom_out
                    else -> R.anim.slide_right_out
                }
                AnimationUtils.loadAnimation(this.context, animationID).apply {
                    fillAfter = true
                    view.animation = this
                    view.startAnimation(this)
                    // Removal is posted for the animation's duration, and fillAfter keeps the view
                    // in its end position until then.
                    Handler(Looper.getMainLooper()).postDelayed({
                        closeInteractionAfterAnimation(this@ITGOverlayView, view)
                    }, this.duration)
                }
            }
            else {
                findViewById<LinearLayout>(R.id.container).removeView(view)
                animating = false
            }
        }

        // Compares tags, not identity. With untagged views, any close, even one with a null view,
        // clears currentInteraction.
        if(currentInteraction?.tag == view?.tag) {
            currentInteraction = null
        }
        willAutoClose = false

        // Play is requested only if this interaction paused the video.
        if(didInteractionPauseVideo) {
            didInteractionPauseVideo = false
            listener?.overlayRequestedPlay()
        }

        // With no popup open, focus returns to the sidebar on TV, or otherwise to a visible menu.
        if(currentPopup == null) {
            if(isSidebarVisible && isTV(this.context)) {
                (findViewById<ITGSidebar>(R.id.sidebar)).takeFocus()
            }
            else if(isMenuVisible) {
                (findViewById<ITGMenu>(R.id.menu)).takeFocus()
            }
        }

        resizeSidebar()
    }

    /**
     * Resumes the video the first time it runs for a pausing interaction. If an auto-close was
     * requested and didClose is false, it schedules one close, autoCloseTime seconds later, for
     * the interaction current now, identified by its tag.
     */
    internal fun handleInteractionCompleted(didClose: Boolean = false) {
        Log.d(this.javaClass.simpleName, "handleInteractionCompleted didClose $didClose")

        if(didInteractionPauseVideo) {
            didInteractionPauseVideo = false
            listener?.overlayRequestedPlay()
        }

        if(willAutoClose) {
            willAutoClose = false

            val tag = currentInteraction?.tag

            if(!didClose) {
                Timer("AutoClose", false).schedule(
                    object : TimerTask() {
                        override fun run() {
                            Log.d(this@ITGOverlayView.javaClass.simpleName, "handleInteractionCompleted close")
                            (context as? Activity)?.runOnUiThread(
                                HandleInteractionCompletedRunnable(
                                    this@ITGOverlayView,
                                    tag
                                )
                            )
                        }
                    }, autoCloseTime * 1000
                )
            }
        }
    }

    /**
     * Cancels any pending notice auto-close first, so only the newest notice's timer runs.
     * didNoticePauseVideo only accumulates: one pausing notice keeps the flag set until a close
     * resumes play.
     */
    private fun handleNoticeShown(pause: Boolean, autoCloseTime: Long, id: String?, isClock: Boolean = false) {
        Log.d(this.javaClass.simpleName, "handleNotice pause $pause autoCloseTime $autoCloseTime id $id")
        noticeHandler.removeCallbacksAndMessages(null)
        if(pause) {
            listener?.overlayRequestedPause()
            if(isClock) {
                lastPausedClockID = id
            }
        }
        didNoticePauseVideo = pause || didNoticePauseVideo
        // A time of 0 or less means no auto-close. The notice captured here is closed even if a
        // newer one has replaced it, and play resumes only when this notice paused the video.
        if(autoCloseTime > 0) {
            currentNotice?.let { notice ->
                noticeHandler.postDelayed({
                    setClosed(notice, CloseOption.NEXT)
                    if(pause) {
                        listener?.overlayRequestedPlay()
                        didNoticePauseVideo = false
                        if(isClock) {
                            lastPausedClockID = null
                        }
                    }
                }, autoCloseTime * 1000)
            }
        }
    }

    /**
     * The close option is recorded in preferences on every call. If the preferences then report
     * the overlay as closed, all content is reset and the host is told, with the current time.
     */
    private fun setClosed(view: ViewGroup?, option: CloseOption, disableCloseCounterIfPossible:Boolean = true) {
        // A notice closes as a notice and a popup (EXIT, CLOSED_PROGRAMMATICALLY) is no
        // interaction; only a close that leaves the overlay closed resets it.
        if (view != null && view == currentNotice) {
            closeNotice(view)
        } else if (view is ITGInteraction) {
            closeInteraction(view, false)
        }
        preferences.setClosed(option, disableCloseCounterIfPossible)
        if(preferences.isClosed) {
            resetContents()
            listener?.overlayClosedByUser(option, System.currentTimeMillis())
        }
    }

    /**
     * Landscape with a visible sidebar: full height, with the bottom margin raised above the
     * current interaction. Portrait: the height comes from the host's top gap.
     */
    private fun resizeSidebar() {
        val isPortrait = isPortrait()
        Log.d(javaClass.simpleName, "resizeSidebar ${isSidebarVisible()} $currentInteraction is portrait $isPortrait")
        if (isSidebarVisible() && !isPortrait) {
            findViewById<LinearLayout>(R.id.sidebarContainer).apply {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams = layoutParams
            }
            val marginBottom =
                if (currentInteraction is ITGInteraction) {
                    (currentInteraction as ITGInteraction).marginBottomForSidebar()
                } else 0
            Log.d(javaClass.simpleName, "resizeSidebar margin bottom $marginBottom")
            findViewById<LinearLayout>(R.id.sidebarContainer).apply {
                val params = layoutParams as MarginLayoutParams
                params.bottomMargin = marginBottom
                layoutParams = layoutParams
            }
            // Resize again later while the promotion is not shown yet
            if (currentInteraction is ITGInteraction &&
                (currentInteraction as ITGInteraction).promotionView != null &&
                false == (currentInteraction as ITGInteraction).promotionView!!.isPromotionShown
            ) {
                // Repeats every 800 ms while the interaction's promotion has not been shown, so
                // the margin is read again once it appears.
                postDelayed({
                    resizeSidebar()
                }, 800)
            }
        } else if (isPortrait) {
            listener?.let { videoMarginTop = it.overlayRequestedPortraitTopGap() }
            // The portrait height comes from videoMarginTop, which holds the gap last returned by
            // the listener.
            val marginTop = videoMarginTop
            findViewById<LinearLayout>(R.id.sidebarContainer).apply {
                // A gap at or below the minimum uses the common height. With a minimum of 550 px,
                // a gap of 400 px gives 1000 px, while a gap of 700 px stays 700 px.
                layoutParams.height = if (marginTop <= sidebarMinPortraitHeight) {
                    sidebarCommonPortraitHeight
                } else marginTop
                layoutParams = layoutParams
            }
        }
    }

    /**
     * Makes the content container focusable again; it was made unfocusable when the popup opened.
     */
    override fun closeUserAreaView(view: ITGUserAreaView, fromButton: Boolean) {
        closePopup(view, fromButton)
        findViewById<FrameLayout>(R.id.contentContainer).isFocusable = true
    }

    override fun closePersonalAreaView(view: ITGPersonalAreaView, fromButton: Boolean) {
        closePopup(view, fromButton)
        (findViewById(R.id.contentContainer) as FrameLayout).isFocusable = true
    }

    /**
     * Fades out the whole popup container. After the fade it empties the container, clears
     * currentPopup and records EXIT for a button close or CLOSED_PROGRAMMATICALLY otherwise,
     * without touching the close counter.
     */
    fun closePopup(view: ViewGroup?, fromButton: Boolean) {
        if(view == null) {
            return
        }
        popupReleaseFocusIfNeeded()
        val animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_fast)
        animation.fillAfter = true
        findViewById<LinearLayout>(R.id.popupContainer).animation = animation
        findViewById<LinearLayout>(R.id.popupContainer).startAnimation(animation)
        // Tear the popup down once the fade-out has finished
        Handler(Looper.getMainLooper()).postDelayed({
            val popupContainer = findViewById<LinearLayout>(R.id.popupContainer)
            popupContainer.removeAllViews()
            currentPopup = null
            popupContainer.visibility = View.GONE
            setClosed(view, if (fromButton) CloseOption.EXIT else CloseOption.CLOSED_PROGRAMMATICALLY, false)
            if (originalLandscapeGap != null) {
                val params = popupContainer.layoutParams as RelativeLayout.LayoutParams
                params.setMargins(0, originalLandscapeGap!!, 0, 0)
                popupContainer.layoutParams = params
            }
        }, animation.duration)
    }

    /**
     * Offered only to a user not marked updated, when the answer count is in the sequence and
     * differs from the last offer. At 5 answers with the last offer at 1, it returns true and
     * records 5; a second call at 5 returns false.
     */
    fun shouldShowAccountPopup():Boolean {
        val show = user?.updated != true && (totalAnswers != lastPopupAnswerCount) && infoPopupFrequencySequence.contains(totalAnswers)
        if(show) {
            lastPopupAnswerCount = totalAnswers
        }
        return show
    }

    /**
     * Simple events are sent as views without the last-source fields.
     */
    fun sendAnalyticsEventSimple(module: String) {
        Log.d(this.javaClass.simpleName, "sendAnalyticsEventSimple $module")
        sendAnalyticsEvent(AnalyticsInfo(module, null), "view", false)
    }

    /**
     * The event is dropped when there is no token. Activity events carry lastAnalyticsSource, its
     * id and its time from whatever last opened an interaction.
     */
    fun sendAnalyticsEvent(info: AnalyticsInfo, type: String, isActivity:Boolean = true) {
        var token: String = user?.token ?: preferences.getUserToken() ?: return
        serviceManager.analytics(
            context,
            token,
            channelID,
            this.broadcaster,
            info.module,
            info.submodule,
            info.sponsor,
            type,
            if(isActivity) lastAnalyticsSource else null,
            if(isActivity) lastAnalyticsSourceID else null,
            if(isActivity) lastAnalyticsTime else null
        )
    }

    /**
     * Refreshes only the open poll or rating, using new data with the same id. A poll id is looked
     * up in polls first, then in predictions. The stored lists are not changed.
     */
    internal fun updatedInfo(polls: List<Poll>?, ratings: List<Rating>?, predictions: List<Poll>?) {
        if (currentInteraction == null) return
        if (currentInteraction is ITGPollView) {
            val pollView = currentInteraction as ITGPollView
            val id = pollView.poll?.id
            var newPoll = polls?.firstOrNull { it.id == id }
            if (newPoll != null) {
                pollView.updateInfo(newPoll)
            } else {
                newPoll = predictions?.firstOrNull { it.id == id }
                pollView.updateInfo(newPoll ?: return)
            }
        } else if (currentInteraction is ITGRatingView) {
            val ratingView = currentInteraction as ITGRatingView
            val id = ratingView.rating?.id
            val newPoll = ratings?.firstOrNull { it.id == id }
            if (newPoll != null) {
                ratingView.updateInfo(newPoll)
            }
        }
    }

    /**
     * Only an open poll view with this exact id is told the poll has ended.
     */
    internal fun didClose(pollID: String) {
        if (currentInteraction == null) return
        if (currentInteraction is ITGPollView) {
            val pollView = currentInteraction as ITGPollView
            val id = pollView.poll?.id
            if (id == pollID) {
                pollView.didClosePoll()
            }
        }
    }

    /**
     * Needs a known prediction, the channel id and a stored result; without any of them it does
     * nothing. A win adds the saved wagerWin, or the event's winAmount when no wager was saved.
     */
    internal fun handlePredictionWin(winObj: PredictionWin) {
        Log.d("PREDICTION WIN", "handle result")
        val predID = winObj.pollID ?: return
        val prediction = predictions.firstOrNull { it.id == predID } ?: return
        val chanID = channelInfo?.id ?: return
        // Results are keyed by prediction id and channel id
        val resultId = "${winObj.pollID}_____$chanID"
        val result = predictionResults[resultId] ?: return
        val wagerObj = predictionWagers[predID]
        val win = result.answer == winObj.answer
        if (win) {
            val wagerWin = wagerObj?.wagerWin?.toDouble() ?: winObj.winAmount
            totalCredits += wagerWin
        }
        // The win state is saved even without a wager, so getPredictionsInfo can report the
        // outcome.
        val wager = wagerObj ?: WagerInfo(predID, null, null, win)
        wager.win = win
        predictionWagers[predID] = wager
        preferences.setWagers(predictionWagers)
        result.status = "finished"
        predictionResults[resultId] = result
        // Credits, wager and result are updated before this check, so a blocked notification still
        // settles the prediction.
        if(blockNotifications) { return }
        val info = NoticeInfo(winObj, prediction, win, result.answer, winObj.answer, wager.wager, wager.wagerWin)
        if(showNoticeAsActivity) {
            noticeInfo = info
            // Goes through displayInteraction, so the usual gates, replacement and retry apply;
            // completeDisplayInteraction reads noticeInfo back for the "notice" type.
            displayInteraction("", "notice", InteractionOptions(10, false, true, false, null))
        }
        else {
            displayWinNotice(info)
        }
    }

    /**
     * Replaces any current notice without playing its exit animation. A pausing wiki notice is
     * handled like a clock notice, so its id becomes lastPausedClockID until the auto-close.
     */
    private fun displayWikiNotice(wiki: Wiki, pause: Boolean, activityTime:Long, clockId:String?) {
        if(blockNotifications) { return }
        if(hideInPortraitMode && isPortrait()) { return }
        Log.d(this::class.simpleName, "Showing Notice Wiki")
        currentNotice?.let { previous ->
            findViewById<LinearLayout>(R.id.noticeContainer).removeView(previous)
        }
        var notice = layoutListener?.customNoticeWikiView()
        if (notice == null) {
            notice = ITGNoticeWiki(context, false)
        }
        notice.configure(wiki, designInfo, font, environment.resourceBaseURL)
        notice.listener = this
        findViewById<LinearLayout>(R.id.noticeContainer).addView(notice)
        val animation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in)
        notice.animation = animation
        notice.startAnimation(animation)
        currentNotice = notice
        handleNoticeShown(pause, activityTime, clockId, pause)
    }

    private fun displayWinNotice(info: NoticeInfo) {
        if(blockNotifications) { return }
        if(hideInPortraitMode && isPortrait()) { return }
        Log.d(this::class.simpleName, "Showing Notice")
        currentNotice?.let { previous ->
            findViewById<LinearLayout>(R.id.noticeContainer).removeView(previous)
        }
        var notice = layoutListener?.customNoticeView()
        if(notice == null) {
            notice = ITGNotice(context, false)
        }
        notice.configure(info, designInfo, font, environment.resourceBaseURL)
        notice.listener = this
        findViewById<LinearLayout>(R.id.noticeContainer).addView(notice)
        val animation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in)
        notice.animation = animation
        notice.startAnimation(animation)
        currentNotice = notice
        // Auto-closes after 10 s and never pauses the video.
        handleNoticeShown(false, 10, notice.getID())
    }

    /**
     * Opens the notice in the interaction container as currentInteraction. Unlike
     * showInteractionView, it sends no view analytics and does not resize the sidebar.
     */
    private fun displayWinNoticeAsActivity(
        info: NoticeInfo,
    ) {
        Log.d(this::class.simpleName, "Showing Notice $designInfo")

        val view = layoutListener?.customNoticeView() ?: ITGNotice(context, false)
        view.configure(
            info,
            designInfo,
            font,
            environment.resourceBaseURL,
        )
        view.listener = this

        findViewById<LinearLayout>(R.id.container).addView(view)

        val animationID = when (animationType) {
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val animation = AnimationUtils.loadAnimation(context, animationID)
        view.animation = animation
        view.startAnimation(animation)

        currentInteraction = view
        interactionGetFocusIfNeeded(view)
        interactionAdjustVideoSize()
    }

    fun showUserAreaPopup() {
        userAreaTap()
    }

    /**
     * On TV, the channel's main product opens as a popup. Elsewhere, its URL opens in a browser
     * with the foreign-id placeholder filled in, using the text "null" when no id is set. A blank
     * product id, an unknown product or a blank URL ends silently.
     */
    fun userAreaTap() {
        if (customUserAreaAction) {
            listener?.overlayClickedUserArea()
            return
        }

        val productID = channelInfo?.mainProductId ?: return
        if (productID.isBlank()) return

        val product = channelInfo?.products?.find { it.id == productID } ?: return
        val foreignID = userBroadcasterForeignID

        if (context.isTV()) {
            displayUserAreaView(product, foreignID)
            return
        }

        if (product.url.isNullOrBlank()) return

        val url = if (foreignID.isNullOrBlank()) {
            product.url.replace("[[user.userBroadcasterForeignID]]", "null")
        } else {
            product.url.replace("[[user.userBroadcasterForeignID]]", foreignID)
        }

        val uri = url.asUri() ?: return
        val browserIntent = Intent(Intent.ACTION_VIEW, uri)

        ContextCompat.startActivity(context, browserIntent, null)
    }

    /**
     * Popups fill the popup container, start their own focus, and make the content container
     * unfocusable until they close.
     */
    fun displayUserAreaView(product: Product, foreignID: String?) {
        val userAreaView = ITGUserAreaView(context)
        val phone = preferences.phone

        userAreaView.configure(
            product,
            foreignID,
            phone,
            designInfo,
            environment,
            font
        )

        userAreaView.listener = this
        findViewById<LinearLayout>(R.id.popupContainer).addView(userAreaView)
        findViewById<LinearLayout>(R.id.popupContainer).visibility = View.VISIBLE

        val animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast)
        findViewById<LinearLayout>(R.id.popupContainer).animation = animation

        findViewById<LinearLayout>(R.id.popupContainer).startAnimation(animation)

        currentPopup = userAreaView

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        userAreaView.layoutParams = params

        userAreaView.startFocus()
        popupRequestFocusIfNeeded(userAreaView)

        findViewById<FrameLayout>(R.id.contentContainer).isFocusable = false
    }

    private fun displayPersonalAreaView(product: Product) {
        val personalAreaView = ITGPersonalAreaView(context)
        val phone = preferences.phone
        // A stored country code takes precedence over the channel's default.
        val countryCode = preferences.countryCode ?: channelInfo?.countryCodeToSendSMS
        val countryList = channelInfo?.countryList ?: emptyList()

        personalAreaView.configure(
            product,
            designInfo,
            countryList,
            countryCode,
            phone,
            environment,
            font
        )

        personalAreaView.listener = this
        findViewById<LinearLayout>(R.id.popupContainer).addView(personalAreaView)
        findViewById<LinearLayout>(R.id.popupContainer).visibility = View.VISIBLE

        val animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast)
        findViewById<LinearLayout>(R.id.popupContainer).animation = animation

        findViewById<LinearLayout>(R.id.popupContainer).startAnimation(animation)

        currentPopup = personalAreaView

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        personalAreaView.layoutParams = params

        personalAreaView.startFocus()
        popupRequestFocusIfNeeded(personalAreaView)

        findViewById<FrameLayout>(R.id.contentContainer).isFocusable = false
    }

    /**
     * The listener is detached and currentNotice cleared before anything else. A view that is no
     * longer in the notice container stops there, with no animation and no resume of play.
     */
    private fun closeNotice(view: ViewGroup) {
        if (view is ITGNotice) {
            view.listener = null
        } else if (view is ITGNoticeWiki) {
            view.listener = null
        }

        if (currentNotice == view) currentNotice = null

        if (view.parent != findViewById<LinearLayout>(R.id.noticeContainer)) return

        if (didNoticePauseVideo) {
            listener?.overlayRequestedPlay()
            didNoticePauseVideo = false
        }

        val animationID = R.anim.slide_right_out
        val animation = AnimationUtils.loadAnimation(context, animationID)
        animation.fillAfter = true
        view.animation = animation

        view.startAnimation(animation)

        // remove the notice once the slide-out animation has finished
        Handler(Looper.getMainLooper()).postDelayed(
            { findViewById<LinearLayout>(R.id.noticeContainer).removeView(view) },
            animation.duration
        )
    }

    /**
     * With showNoticeAsActivity set, the notice was opened as an interaction and closes as one.
     */
    override fun noticeCloseTap(view: ViewGroup, fromButton: Boolean) {
        if (showNoticeAsActivity) {
            closeInteraction(view)
        } else {
            closeNotice(view)
        }
    }

    override fun noticeWikiCloseTap(view: ViewGroup, fromButton: Boolean) {
        closeNotice(view)
    }

    /**
     * The connection exists only while the view is attached. onAttachedToWindow reconnects once
     * channel info is loaded.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        pusher.close()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (channelInfo != null) {
            initPusherIfNeeded()
        }
    }

    /**
     * TV is always treated as landscape. A configuration passed in is used instead of the view's
     * current one, which matters during onConfigurationChanged.
     */
    private fun isPortrait(config: Configuration? = null): Boolean {
        if (context.isTV()) return false

        @Suppress("NAME_SHADOWING") val config = config ?: resources.configuration

        return config.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    override fun onTap() {
        listener?.overlayDidTapVideo()
    }

    override fun onSwipeUp() {
    }

    override fun onSwipeDown() {
    }

    override fun onSwipeLeft() {
    }

    override fun onSwipeRight() {
    }

    /**
     * The tap area excludes a 192 dp sidebar: a width of 1920 px at density 2.0 becomes 1536 px.
     */
    override fun getTapAreaWidth(): Int {
        return width - if (isSidebarVisible()) {
            context.convertDpToPixel(192)
        } else 0
    }

    /**
     * The bottom 80 dp are excluded from the tap area.
     */
    override fun getTapAreaHeight() = height - context.convertDpToPixel(80)

    /**
     * The sidebar receives fresh credits and prediction details before it displays the item. The
     * host callbacks and the focus request fire only when the sidebar was closed before.
     */
    override fun didSelectMenuItem(item: ITGMenuItem) {
        if (blockSidebar) return

        val shouldOpenSidebar = !isSidebarVisible()

        val sessionInfo = findViewById<ITGSidebar>(R.id.sidebar).sessionInfo

        sessionInfo?.totalCredits = totalCredits
        findViewById<ITGSidebar>(R.id.sidebar).predictionsInfo = getPredictionsInfo()

        findViewById<ITGSidebar>(R.id.sidebar)
            .display(
                item,
                designInfo,
                font,
                findAdvertising(item)
            )

        resizeSidebar()
        sendAnalyticsEventSimple(item.moduleName)

        if (shouldOpenSidebar) {
            listener?.overlayDidShowSidebar()
            listener?.overlayResizeVideoWidth(context.convertDpToPixel(192).toFloat())

            // focus the sidebar itself when it has no current view
            (findViewById<ITGSidebar>(R.id.sidebar).current ?: findViewById<ITGSidebar>(R.id.sidebar))
                .let { sidebarRequestFocusIfNeeded(it) }
        }
    }

    /**
     * Picks a random ad among those listing this item's key. Returns null when none match or no
     * channel info is loaded.
     */
    private fun findAdvertising(menuItem: ITGMenuItem): Advertising? {
        return channelInfo?.advertising?.filter { ad ->
            ad.items.any { adItem -> adItem == menuItem.itemKey }
        }?.randomOrNull()
    }

    fun showMenu() {
        findViewById<ImageButton>(R.id.openMenuButton)?.setImageResource(R.drawable.ic_close_menu)
        findViewById<ITGMenu>(R.id.menu).show()
        menuRequestFocusIfNeeded()
    }

    /********************* MENU *********************/
    fun hideMenu() {
        findViewById<ImageButton>(R.id.openMenuButton)?.setImageResource(R.drawable.ic_open_menu)
        findViewById<ITGMenu>(R.id.menu).hide()
        // Hiding the menu hands focus back to the open interaction, if any.
        currentInteraction?.let {
            (it as? ITGInteraction)?.startFocus()
        }
        menuReleaseFocusIfNeeded()
    }

    // Some callers read these two as properties.
    @get:JvmName("menuVisible") private val isMenuVisible get() = isMenuVisible()
    @get:JvmName("sidebarVisible") private val isSidebarVisible get() = isSidebarVisible()

    fun isMenuVisible(): Boolean {
        return findViewById<ITGMenu>(R.id.menu).isVisible()
    }

    private fun toggleMenu() {
        if (isMenuVisible()) {
            hideMenu()
        } else {
            showMenu()
        }
    }

    /********************* SIDEBAR *********************/
    fun isSidebarVisible(): Boolean {
        return findViewById<ITGSidebar>(R.id.sidebar).isVisible()
    }

    /**
     * With replacing = true, focus is not released, because a page is about to open in its place.
     */
    fun closeSidebar(replacing: Boolean = false) {
        findViewById<ITGSidebar>(R.id.sidebar).closeCurrent()
        listener?.overlayDidHideSidebar()
        listener?.overlayResetVideoWidth()
        if (!replacing) {
            sidebarReleaseFocusIfNeeded()
        }
    }

    /**
     * Unknown module names are ignored. autoCloseTime is in ms, and the rotation path passes 0.
     */
    private fun displaySidebarByModule(simpleModule: String, autoCloseTime: Long) {
        if (blockSidebar) {
            return
        }
        val willOpen = !isSidebarVisible()
        Log.d(javaClass.simpleName, "displaySidebarByModule $simpleModule $autoCloseTime")
        moduleItems.firstOrNull { it.module == simpleModule }?.let { module ->
            findViewById<ITGSidebar>(R.id.sidebar)?.display(
                module.menuItem, designInfo, font,
                findAdvertising(module.menuItem), autoCloseTime, true
            )
            resizeSidebar()
            sendAnalyticsEventSimple(module.menuItem.moduleName)
            if (willOpen) {
                listener?.overlayDidShowSidebar()
                val size = context.convertDpToPixel(192).toFloat()
                listener?.overlayResizeVideoWidth(size)
                val sidebar = findViewById<ITGSidebar>(R.id.sidebar)
                sidebarRequestFocusIfNeeded(sidebar.current ?: sidebar)
            }
        }
    }

    /********************* PREDICTIONS *********************/
    private fun getPredictionsInfo(): List<PredictionDetails>? {
        // Only predictions with a stored result appear. Wager fields are null when no wager was
        // saved.
        if (channelInfo == null) {
            return null
        }
        return predictions.mapNotNull {
            val wagers = predictionWagers[it.id]
            // Results are stored per prediction and channel
            val resultID = "${it.id}_____${channelInfo!!.id}"
            predictionResults[resultID]?.let { result ->
                PredictionDetails(it, result, wagers?.wager, wagers?.wagerWin, wagers?.win)
            }
        }
    }

    /**
     * Every condition must match the stored poll answer, or the trivia answer when there is no
     * poll answer. A missing conditional, missing conditions or an empty list all pass.
     */
    private fun validateConditions(conditional: Conditional?): Boolean {
        Log.d(javaClass.simpleName, "validateConditions $conditional answers $pollAnswers $triviaAnswers")
        return conditional?.conditions?.all { condition ->
            val answer = pollAnswers[condition.id] ?: triviaAnswers[condition.id]
            answer == condition.answer
        } ?: true
    }

    /********************* ProductViewListener IMPLEMENTATION *********************/
    override fun didSelectShopProduct(product: Product) {
        // Replaces or appends the product by id so that completeDisplayInteraction can find it; a
        // product without an id is ignored. It opens for 60 s, without pausing, closing after
        // interaction.
        product.id?.let { productId ->
            val index = products.indexOfFirst { it.id == productId }
            if (index < 0 || index >= products.size) {
                products.add(product)
            } else {
                products[index] = product
            }
            lastAnalyticsSource = "menu"
            lastAnalyticsSourceID = product.id
            lastAnalyticsTime = System.currentTimeMillis()
            displayInteraction(productId, "product", InteractionOptions(60, false, true, false, null))
        }
    }

    /********************* VIEW METHODS *********************/
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configureOrientation(newConfig)
    }

    fun showInPortrait(enabled: Boolean) {
        hideInPortraitMode = !enabled
        configureOrientation()
    }

    fun updateOrientation() {
        configureOrientation()
    }

    /**
     * In portrait with hiding on, the containers and features are hidden; otherwise they are
     * shown. Then come the video height, a menu rebuild off TV, the sidebar width, and reopening
     * of any interaction or sidebar page built for the other orientation. A menu that was open at
     * the start is shown again at the end.
     */
    private fun configureOrientation(config: Configuration? = null) {
        Log.d(javaClass.simpleName, "configureOrientation $config")
        val isMenuShown = findViewById<ITGMenu>(R.id.menu)?.isVisible ?: false
        if (isPortrait(config) && hideInPortraitMode) {
            hideContainer()
            hideFeatures()
        } else {
            showContainer()
            showFeatures()
        }
        if (isDisplayingInteraction()) {
            if (isPortrait(config)) {
                interactionResetVideoHeight()
            } else {
                // In landscape, the video height change is applied 500 ms later.
                Handler(Looper.getMainLooper()).postDelayed({
                    interactionAdjustVideoSize()
                }, 500L)
            }
        }
        // Off TV, a menu that reports ready is cleared and rebuilt for the new orientation.
        if (!context.isTV() && findViewById<ITGMenu>(R.id.menu).ready) {
            findViewById<ITGMenu>(R.id.menu).clear()
            loadMenu()
        }
        val isPortrait = isPortrait(config)
        configureOrientationSidebar(isPortrait)
        replaceInteractionIfNeeded(isPortrait)
        replaceSidebarIfNeeded(isPortrait)
        if (isMenuShown) {
            showMenu()
        }
    }

    private fun configureOrientationSidebar(portrait: Boolean) {
        val isTV = context.isTV()
        findViewById<ITGSidebar>(R.id.sidebar).updateLayoutParams<ViewGroup.LayoutParams> {
            // Landscape uses a fixed width from resources, one for TV and one for other devices;
            // portrait spans the full width.
            width = if (!portrait) {
                resources.getDimensionPixelOffset(if (isTV) R.dimen.sidebar_width_tv else R.dimen.sidebar_width)
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    private fun replaceSidebarIfNeeded(portrait: Boolean) {
        val sidebarCurrent = findViewById<ITGSidebar>(R.id.sidebar)?.current
        val currentModule = (sidebarCurrent as? ITGSidebarPage)?.sidebarModule()
        // Reopen the sidebar page when its layout does not match the new orientation
        if (sidebarCurrent != null && (sidebarCurrent as? ITGSidebarPage)?.isPortrait() != portrait) {
            closeSidebar(true)
            postDelayed({
                currentModule?.module?.let { displaySidebarByModule(it, 0L) }
            }, 410L)
        }
    }

    private fun replaceInteractionIfNeeded(portrait: Boolean) {
        // Reopens with the time remaining. With a 30 s interaction shown 12 s ago, 18 s remain.
        // With 28 s elapsed only 2 s remain, which is below 3, so the interaction stays closed.
        if (currentInteraction != null && (currentInteraction as? ITGInteraction)?.isPortrait() != portrait) {
            val setup = lastInteractionSetup ?: return
            closeInteraction(currentInteraction!!, false)
            // Reopen the interaction for the new orientation with the time it has left
            val timeElapsed = (System.currentTimeMillis() - setup.timestamp) / 1000
            val timeLeft = setup.options.time - timeElapsed.toInt()
            if (timeLeft < 3) {
                return
            }
            val options = setup.options
            // The saved options are changed in place. The next rotation therefore starts from the
            // reduced time and the new display's timestamp.
            options.time = timeLeft
            displayInteraction(setup.id, setup.type, options, false, setup.simpleModule)
        }
    }

    private fun hideContainer() {
        findViewById<LinearLayout>(R.id.noticeContainer)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.container)?.visibility = View.GONE
        // INVISIBLE keeps the content container's space in the layout, unlike GONE on the other
        // two.
        findViewById<FrameLayout>(R.id.contentContainer)?.visibility = View.INVISIBLE
    }

    // --- Private helpers: visibility ---

    private fun showContainer() {
        findViewById<LinearLayout?>(R.id.noticeContainer)?.visibility = View.VISIBLE
        findViewById<LinearLayout?>(R.id.container)?.visibility = View.VISIBLE
        findViewById<FrameLayout?>(R.id.contentContainer)?.visibility = View.VISIBLE
    }

    private fun showFeatures() {
        findViewById<ITGSidebar?>(R.id.sidebar)?.visibility = View.VISIBLE
        findViewById<LinearLayout?>(R.id.menuContainer)?.visibility = View.VISIBLE
    }

    private fun hideFeatures() {
        if (isMenuVisible()) {
            hideMenu()
        }
        findViewById<ITGSidebar?>(R.id.sidebar)?.visibility = View.INVISIBLE
        findViewById<LinearLayout?>(R.id.menuContainer)?.visibility = View.INVISIBLE
    }

    // --- Private helpers: Pusher ---

    private fun startPusher() {
        Log.d(javaClass.simpleName, "startPusher")
        // Context and listener are set before connect, so events arriving right away already have
        // a handler.
        pusher.context = context
        setupPusherListener()
        pusher.connect(channelID, broadcaster, environment)
    }

    private fun setupPusherListener() {
        pusher.listener = object : PusherManager.PusherListener {
            override fun refreshData() {
                this@ITGOverlayView.refreshData()
            }

            override fun handlePredictionWin(result: PredictionWin) {
                // Prediction wins are applied only in live mode.
                if (!isLiveMode) return
                this@ITGOverlayView.handlePredictionWin(result)
            }

            override fun stopPoll(pollID: String) {
                this@ITGOverlayView.didClose(pollID)
            }

            override fun updateInfo(
                polls: List<Poll>?,
                ratings: List<Rating>?,
                predictions: List<Poll>?,
                lastInjection: Injection?
            ) {
                // Updates are ignored until channel info exists. A recovered injection is handled
                // only in live mode.
                if (this@ITGOverlayView.channelInfo == null) return

                this@ITGOverlayView.updatedInfo(polls, ratings, predictions)

                if (lastInjection != null && isLiveMode) {
                    this@ITGOverlayView.handleRecoveredInjection(lastInjection)
                }
            }

            // Stores or replaces the poll by id in polls or predictions before display, so
            // completeDisplayInteraction can find it; other question types are dropped. The list
            // is updated even when the log check below then stops a duplicate.
            override fun injectPoll(poll: Poll, options: InteractionOptions, timestamp: Long) {
                if (!isLiveMode) return
                if (options.hideAnswered && pollAnswers.containsKey(poll.id)) return

                val simpleModule = when (poll.questionType) {
                    "poll" -> {
                        val index = polls.indexOfFirst { it.id == poll.id }
                        // The range check rules out the -1 that indexOfFirst returns for an absent
                        // id.
                        if (index in 0..<polls.size) {
                            polls[index] = poll
                        } else {
                            polls.add(poll)
                        }
                        "polls"
                    }
                    "prediction" -> {
                        val index = predictions.indexOfFirst { it.id == poll.id }
                        if (index in 0..<predictions.size) {
                            predictions[index] = poll
                        } else {
                            predictions.add(poll)
                        }
                        "predictions"
                    }
                    else -> return
                }

                // An id together with a timestamp identifies an injection, and each pair is shown
                // only once.
                val injectionLog = InjectionLog(poll.id, timestamp)
                if (injectionLogs.any { it.matches(injectionLog) }) return
                injectionLogs.add(injectionLog)
                lastAnalyticsSource = "injection"
                lastAnalyticsSourceID = poll.id
                lastAnalyticsTime = timestamp

                displayInteraction(poll.id, simpleModule, options)
            }

            override fun injectRating(rating: Rating, options: InteractionOptions, timestamp: Long) {
                if (!isLiveMode) return
                if (options.hideAnswered && ratingAnswers.containsKey(rating.id)) return

                // When replacing, the stored counts, average and expoints are kept instead of the
                // injected ones.
                val index = ratings.indexOfFirst { it.id == rating.id }
                if (index in 0..<ratings.size) {
                    val oldRating = ratings[index]
                    rating.totalPeople = oldRating.totalPeople
                    rating.totalPoints = oldRating.totalPoints
                    rating.averageRate = oldRating.averageRate
                    rating.expoints = oldRating.expoints
                    ratings[index] = rating
                } else {
                    ratings.add(rating)
                }

                val injectionLog = InjectionLog(rating.id, timestamp)
                if (injectionLogs.any { it.matches(injectionLog) }) return
                injectionLogs.add(injectionLog)
                lastAnalyticsSource = "injection"
                lastAnalyticsSourceID = rating.id
                lastAnalyticsTime = timestamp

                displayInteraction(rating.id, "rating", options)
            }

            // Nothing is stored for trivia: the question is fetched by id when it is displayed.
            override fun injectTrivia(triviaID: String, options: InteractionOptions, timestamp: Long) {
                if (!isLiveMode) return

                val injectionLog = InjectionLog(triviaID, timestamp)
                if (injectionLogs.any { it.matches(injectionLog) }) return
                injectionLogs.add(injectionLog)
                lastAnalyticsSource = "injection"
                lastAnalyticsSourceID = triviaID
                lastAnalyticsTime = timestamp

                displayInteraction(triviaID, "quiz", options)
            }

            override fun injectWiki(wiki: Wiki, options: InteractionOptions, timestamp: Long) {
                if (!isLiveMode) return

                val oldWikiIndex = wikis.indexOfFirst { it.id == wiki.id }
                if (oldWikiIndex in 0..<wikis.size) {
                    wikis[oldWikiIndex] = wiki
                } else {
                    wikis.add(wiki)
                }

                val injectionLog = InjectionLog(wiki.id, timestamp)
                if (injectionLogs.any { it.matches(injectionLog) }) return
                injectionLogs.add(injectionLog)
                lastAnalyticsSource = "injection"
                lastAnalyticsSourceID = wiki.id
                lastAnalyticsTime = timestamp

                displayInteraction(wiki.id, "wiki", options)
            }

            override fun injectProduct(product: Product, options: InteractionOptions, timestamp: Long) {
                if (!isLiveMode) return
                val productId = product.id ?: return

                val oldProductIndex = products.indexOfFirst { it.id == productId }
                if (oldProductIndex in 0..<products.size) {
                    products[oldProductIndex] = product
                } else {
                    products.add(product)
                }

                val injectionLog = InjectionLog(productId, timestamp)
                if (injectionLogs.any { it.matches(injectionLog) }) return
                injectionLogs.add(injectionLog)
                lastAnalyticsSource = "injection"
                lastAnalyticsSourceID = product.id
                lastAnalyticsTime = timestamp

                displayInteraction(productId, "product", options)
            }

            // Not gated by isLiveMode or the injection log. The empty id and the module name go
            // through the normal gates of displayInteraction.
            override fun injectModule(simpleModule: String, options: InteractionOptions, timestamp: Long) {
                Log.d(this@ITGOverlayView.javaClass.simpleName, "inject module $simpleModule $options $timestamp")
                displayInteraction("", "module", options, simpleModule = simpleModule)
            }

            override fun didReceiveMessage(message: ChatMessage) {
                chatManager.addMessage(message)
            }
        }
    }

    /**
     * Names the screen area a focused view belongs to; focusSearch uses it to decide where focus
     * may move.
     */
    enum class Panel {
        MENU, SIDEBAR, EXTRA_INFO, OVERLAY, NONE
    }

    /**
     * Waits until the starting injections have been handled. A new id and timestamp pair is logged
     * even when too old. It is shown only within 60 s of injection: injected at 1000 s and checked
     * at 1045 s, 45 s have elapsed, so it opens with its full timeToStay.
     */
    internal fun handleRecoveredInjection(injection: Injection) {
        if (!didHandleStartingInjections) return
        val injectionLog = injection.getInjectionLog()
        val alreadyAnswered = injectionLogs.any { it.matches(injectionLog) }
        if (!alreadyAnswered) {
            injectionLogs.add(injectionLog)
            val timeElapsed =
                System.currentTimeMillis() / 1000 - injection.injection_timestamp
            // only injections from the last minute are shown again
            if (timeElapsed < 60) {
                val interactionOptions = InteractionOptions(
                    injection.timeToStay,
                    injection.isPause,
                    injection.close_post_interaction ?: true,
                    injection.once_per_user ?: false,
                    injection.feedbackTime
                )

                Log.d("ITG", "Recovered injection")
                injectionLogs.add(injection.getInjectionLog())
                lastAnalyticsSource = "injection"
                lastAnalyticsSourceID = injection.id
                lastAnalyticsTime = injection.injection_timestamp
                displayInteraction(injection.id, injection.module, interactionOptions, simpleModule = injection.simpleModule)
            }
        }
    }

    /**
     * Starts from the platform's choice and overrides it by area. Branch order matters: keeping
     * focus in the sidebar on a dead-end up or down move comes first. Next is recovery when
     * nothing is focused (menu, then sidebar, then interaction), then moves between the bottom
     * area, the slip, the menu and the sidebar.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        val newFocus = super.focusSearch(focused, direction)
        val newFocusPanelKind = newFocus?.let {
            panelKind(it)
        } ?: Panel.NONE
        val oldFocusPanelKind = focused?.let {
            panelKind(it)
        } ?: Panel.NONE

        val isOldFocusChatPart = (oldFocusPanelKind == Panel.SIDEBAR && focused?.let { isChatPart(it) } == true)
        val isNewFocusChatPart = (newFocusPanelKind == Panel.SIDEBAR && newFocus?.let{ isChatPart(it) } == true)

        val stayFocus = focused == newFocus
        val isDirectionUp = direction == View.FOCUS_UP
        val isDirectionDown = direction == View.FOCUS_DOWN
        val isDirectionUpOrDown = isDirectionDown || isDirectionUp
        val isInvalidNewFocus = (newFocus == null)
        // True only when nothing was focused and the platform offered no candidate either.
        val isInvalidFocus = focused == null && isInvalidNewFocus

        var focus = when {
            //stay on the sidebar
            oldFocusPanelKind == Panel.SIDEBAR && isDirectionUpOrDown && isInvalidNewFocus -> {
                focused
            }
            isInvalidFocus && isMenuVisible() -> {
                menuFocus(DirectionHelper.isDirectionStart(this, direction))
            }
            isInvalidFocus && isSidebarVisible() -> {
                getSidebarFocus()
            }
            isInvalidFocus && currentInteraction != null -> {
                getCurrentInteractionFocus()
            }
            isFocusAtBottomArea(newFocusPanelKind, oldFocusPanelKind) && isDirectionUp && isSidebarVisible() -> {
                getSidebarFocus()
            }
            isFocusOnSlip(newFocusPanelKind) && isDirectionUp && isMenuVisible() && stayFocus -> {
                menuFocusOrOffered(newFocus)
            }
            isSidebarFocusRequested(direction, oldFocusPanelKind) -> {
                getSidebarFocus()
            }
            isMenuFocusRequested(direction, stayFocus, isNewFocusChatPart, isOldFocusChatPart,newFocusPanelKind, oldFocusPanelKind) -> {
                menuFocusOrOffered(newFocus)
            }
            newFocusPanelKind != Panel.NONE -> {
                offeredFocus(newFocus)
            }
            isSlipFocusRequested(newFocusPanelKind, oldFocusPanelKind) -> {
                getCurrentInteractionFocus()
            }
            else -> offeredFocus(focused, findViewById<ITGSidebar>(R.id.sidebar).viewToFocus())
        }

        Log.d(
            this.javaClass.simpleName,"focusSearch $focused $newFocus $focus"
        )

        // Any result inside the menu is redirected to the menu's last item when moving toward the
        // start, or to its first item otherwise.
        if(focus != null && panelKind(focus) == Panel.MENU) {
            focus = menuFocus(DirectionHelper.isDirectionStart(this, direction))
        }

        return focus
    }

    private fun isSlipFocusRequested(newFocusPanelKind: Panel, oldFocusPanelKind: Panel): Boolean =
        newFocusPanelKind == Panel.NONE &&
                (isSidebarVisible() || oldFocusPanelKind == Panel.MENU) && currentInteraction != null

    private fun isMenuFocusRequested(
        direction: Int, stayFocus: Boolean, isNewFocusChatPart: Boolean, isOldFocusChatPart: Boolean,
        newFocusPanelKind: Panel, oldFocusPanelKind: Panel,
    ): Boolean =
        DirectionHelper.isDirectionStart(this, direction) && isSidebarVisible() && isMenuVisible() &&
                (stayFocus || (!isNewFocusChatPart && !isOldFocusChatPart)) &&
                newFocusPanelKind != Panel.MENU && oldFocusPanelKind == Panel.SIDEBAR

    private fun isSidebarFocusRequested(direction: Int, oldFocusPanelKind: Panel): Boolean =
        DirectionHelper.isDirectionEnd(this, direction) && isSidebarVisible() &&
                oldFocusPanelKind == Panel.MENU

    private fun isFocusOnSlip(newFocusPanelKind: Panel): Boolean =
        (newFocusPanelKind != Panel.MENU && newFocusPanelKind != Panel.SIDEBAR)

    private fun isFocusAtBottomArea(newFocusPanelKind: Panel, oldFocusPanelKind: Panel): Boolean =
        newFocusPanelKind == Panel.MENU || newFocusPanelKind == Panel.EXTRA_INFO ||
                oldFocusPanelKind == Panel.MENU

    private fun menuFocus(isStartDirection: Boolean): View? =
        if (isStartDirection) {
            findViewById<ITGMenu>(R.id.menu).viewToLastItemFocus()
        } else {
            findViewById<ITGMenu>(R.id.menu).viewToInitialFocus()
        }

    private fun menuFocusOrOffered(newFocus: View?): View? =
        findViewById<ITGMenu>(R.id.menu).viewToInitialFocus() ?: newFocus

    private fun offeredFocus(offeredFocus: View?, alternativeFocus: View? = null): View? =
        offeredFocus ?: alternativeFocus

    private fun getSidebarFocus(): View? = findViewById<ITGSidebar>(R.id.sidebar).viewToFocus()

    private fun getCurrentInteractionFocus() =
        (currentInteraction as ITGInteraction).getInitialFocusView()

    /**
     * The menu is checked before the sidebar, extra info and overlay. Every descendant of the
     * overlay also counts as overlay, so this order decides the more specific area.
     */
    private fun panelKind(view: View): Panel {

        return when {
            isMenuPart(view) -> Panel.MENU
            isSidebarPart(view) -> Panel.SIDEBAR
            isExtraInfoPart(view) -> Panel.EXTRA_INFO
            isOverlayPart(view) -> Panel.OVERLAY
            else -> Panel.NONE
        }
    }

    /**
     * Walks up the parent chain until it finds an ITGOverlayView, or until a parent that is not a
     * View ends the walk.
     */
    private fun isOverlayPart(view: View): Boolean {
        val parent = view.parent
        return if (view is ITGOverlayView || parent is ITGOverlayView)
            true else
                if (parent is View) isOverlayPart(parent) else
                    false
    }

    private fun isSidebarPart(view: View): Boolean {
        val parent = view.parent
        return if (view is ITGSidebar || parent is ITGSidebar)
            true else
                if (parent is View) isSidebarPart(parent) else
                    false
    }

    private fun isMenuPart(view: View): Boolean {
        Log.d("TEST_FOCUS","is menu part $view")
        val parent = view.parent
        return if (view is ITGMenu) true else if (parent is View) isMenuPart(
            parent
        ) else false
    }

    private fun isExtraInfoPart(view: View): Boolean {
        val parent = view.parent
        return if (view.id == R.id.extraInfoContainer || (parent is View && parent.id ==
                        R.id.extraInfoContainer)) true else if (parent is View) isExtraInfoPart(
            parent
        ) else false
    }

    private fun isChatPart(view: View): Boolean {
        val parent = view.parent
        return if (view is ITGChatView || parent is ITGChatView)
            true else
                if (parent is View) isChatPart(parent) else
                    false
    }

    fun openMenu() {
        if (!isMenuVisible()) {
            showMenu()
        }
    }

    /**
     * These public openers pass false as the last display argument, while replaceSidebarIfNeeded
     * uses the default true. Unlike displaySidebarByModule, they ignore blockSidebar.
     */
    fun openAccount() {
        displaySidebarModuleDirectly(Module.ACCOUNT, false)
    }

    fun openLeaderboard() {
        displaySidebarModuleDirectly(Module.LEADERBOARD, false)
    }

    fun openShop() {
        displaySidebarModuleDirectly(Module.SHOP, false)
    }

    fun openChat() {
        displaySidebarModuleDirectly(Module.CHAT, false)
    }

    fun openPredictions() {
        displaySidebarModuleDirectly(Module.PREDICTIONS, false)
    }

    fun openHighlights() {
    }

    fun openStats() {
    }

    fun closeMenu() {
        if (isMenuVisible()) {
            hideMenu()
        }
    }

    fun closeAccount() {
        closeSidebarModuleDirectly(Module.ACCOUNT)
    }

    fun closeLeaderboard() {
        closeSidebarModuleDirectly(Module.LEADERBOARD)
    }

    fun closeShop() {
        closeSidebarModuleDirectly(Module.SHOP)
    }

    fun closeChat() {
        closeSidebarModuleDirectly(Module.CHAT)
    }

    fun closePredictions() {
        closeSidebarModuleDirectly(Module.PREDICTIONS)
    }

    fun closeHighlights() {
    }

    fun closeStats() {
    }

    /**
     * Host callbacks and the focus request fire only when the sidebar was closed before this call.
     */
    private fun displaySidebarModuleDirectly(module: Module, closeIfOpened: Boolean = true) {
        val willOpen = !isSidebarVisible()
        Log.d(this::class.java.simpleName, "displaySidebarModuleDirectly ${module.module}")
        findViewById<ITGSidebar?>(R.id.sidebar)?.display(
            module.menuItem,
            designInfo,
            font,
            findAdvertising(module.menuItem),
            0,
            closeIfOpened)
        resizeSidebar()
        sendAnalyticsEventSimple(module.menuItem.moduleName)
        if (willOpen) {
            listener?.overlayDidShowSidebar()
            val width = context.convertDpToPixel(192).toFloat()
            listener?.overlayResizeVideoWidth(width)
            sidebarRequestFocusIfNeeded(findViewById<ITGSidebar>(R.id.sidebar).current
                ?: findViewById(R.id.sidebar))
        }
    }

    /**
     * Closes the sidebar only when the named module is its current page.
     */
    private fun closeSidebarModuleDirectly(module: Module) {
        Log.d(this::class.java.simpleName, "closeSidebarModuleDirectly ${module.module}")
        if (findViewById<ITGSidebar>(R.id.sidebar).currentItem == module.menuItem) {
            closeSidebar()
            resizeSidebar()
        }
    }

    fun currentSidebarPage(): ITGMenuItem? {
        return if (findViewById<ITGSidebar>(R.id.sidebar).isVisible())
            findViewById<ITGSidebar>(R.id.sidebar).currentItem
        else
            null
    }

    /**
     * Removes the popup at once, with no fade and no recorded close option. Focus then returns to
     * an open shop page or to the interaction.
     */
    private fun closePopup(popup: ViewGroup?) {
        findViewById<LinearLayout>(R.id.popupContainer).removeView(popup)
        findViewById<LinearLayout>(R.id.popupContainer).visibility = GONE
        currentPopup = null
        if (currentSidebarPage() == ITGMenuItem.SHOP) {
            val currentController = findViewById<ITGSidebar>(R.id.sidebar).current
            if (currentController is ITGSidebarPage) {
                currentController.takeFocus()
            }
        } else if (null != currentInteraction) {
            currentInteraction?.requestFocus()
        }
    }

    /**
     * With a null module, only the sidebar size is recomputed.
     */
    fun replaceSidebarIfNeeded(currentModule: Module?) {
        if (null != currentModule) {
            displaySidebarModuleDirectly(currentModule)
        }
        resizeSidebar()
    }
}

// Handles the starting injections once the overlay had time to set up
internal class InjectionsWaitTask(private val view: ITGOverlayView) : TimerTask() {
    /**
     * Runs on the timer thread and posts PreviousInjectionsRunnable to the view's UI thread queue.
     */
    override fun run() {
        view.post(PreviousInjectionsRunnable(view))
    }
}

/**
 * Holds the view only weakly, so a clock firing after the view is gone does nothing.
 */
private class ScheduledClockRunnable(
    view: ITGOverlayView, private val clock: Clock, private val myTask: TimerTask, private val oncePerUser: Boolean
) : Runnable {
    private val ref: WeakReference<ITGOverlayView>


    override fun run() {
        val view = ref.get()
        if (view == null) return

        // Removes its own task first, so the list holds only clocks that are still pending.
        view.timerList.remove(myTask)
        val thisClockID: String = clock.id
        // The same clock is never opened twice in a row.
        if (thisClockID == view.lastPausedClockID) {
            return
        }

        // check if this clock should be only displayed once per user
        if (oncePerUser) {
            // Once-per-user clocks are marked viewed before they show, so a reschedule skips them.
            view.viewedClocks = view.viewedClocks + thisClockID
        }

        view.lastPausedClockID = thisClockID
        view.lastAnalyticsSource = "clock"
        view.lastAnalyticsSourceID = thisClockID
        // clock.time is the video time in seconds, not a wall-clock timestamp.
        view.lastAnalyticsTime = clock.time.toLong()

        val timeToDisplay = clock.timeToStay

        // Clocks open as pause events only when marked as pause clocks.
        val onPauseEvent = clock.isPause
        val closePostInteraction = clock.close_post_interaction ?: true

        val interactionOptions = InteractionOptions(
            timeToDisplay, onPauseEvent, closePostInteraction, oncePerUser, clock.feedbackTime, clock.conditional
        )
        val selectedModule = clock.selectedModule
        val module = clock.module
        // A selected module marked complementary takes precedence over the clock's module. With
        // neither, nothing is shown.
        val moduleToShow = if (selectedModule != null &&
            selectedModule.complementarity != null && selectedModule.complementarity!!
        ) {
            selectedModule.moduleID
        } else if (module != null) {
            module
        } else {
            null
        }
        view.displayInteraction(clock.id, moduleToShow ?: return, interactionOptions, false, clock.simpleModule)
    }

    init {
        ref = WeakReference(view)
    }
}
