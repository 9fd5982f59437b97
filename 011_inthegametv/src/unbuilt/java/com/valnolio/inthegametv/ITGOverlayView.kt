package com.valnolio.inthegametv

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.valnolio.inthegametv.menu.ITGMenuItem
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.menu.Module
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.InjectionLog
import com.valnolio.inthegametv.network.InteractionSetup
import com.valnolio.inthegametv.network.Modules
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.User
import com.valnolio.inthegametv.network.WagerInfo
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.ImagePreloader
import com.valnolio.inthegametv.utils.SwipeListener
import java.util.TimerTask
import kotlin.math.roundToInt

/**
 * Inflates view_itg_overlay into itself and implements the listener of each child view, so every
 * answer, close and menu callback returns to this class.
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
         * The only callback that returns a value, so the host must answer it synchronously.
         */
        fun overlayRequestedPortraitTopGap(): Int
    }

    /**
     * Every method may return null, so the host can supply a custom view for some interaction
     * types and not others.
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

    /**
     * Auto-close defaults are in seconds; SECOND_MS converts them to milliseconds.
     */
    companion object {
        const val SHOW_PROMOTION_DEFAULT: Long = 800
        private const val AUTO_CLOSE_DELAY_DEFAULT: Long = 5
        private const val AUTO_CLOSE_NOTICE_DELAY_DEFAULT: Long = 8
        private const val NOTICE_HIDE_DELAY_SEC: Long = 10
        private const val SECOND_MS: Long = 1_000 // 1 second
        /**
         * 10 seconds times 1000 gives 10000 ms.
         */
        private val NOTICE_HIDE_DELAY_MS: Long = NOTICE_HIDE_DELAY_SEC * SECOND_MS
        private const val ANSWER_KEYS_DELIMITER = "_"

        // Returns 0 when there is no context
        internal fun Context?.convertDpToPixel(dp: Int): Int =
            this?.let { context ->
                (dp * context.applicationContext.resources.displayMetrics.density).roundToInt()
            } ?: 0
    }

    // region Properties
    private val serviceManager = ITGServiceManager()
    /**
     * Declared above the block flags, which read it in their initializers; moving it below them
     * would read it before it is set.
     */
    internal val preferences = ITGPreferences(context)
    private var language: String? = null

    private var broadcaster: String = ""

    private var channelID: String = ""

    // Developer defined user ID
    private var userBroadcasterForeignID: String? = null

    // Name provided to the Kit for the user for this session
    private var userInitialName: String? = null

    private var isPlaying: Boolean = false

    internal var environment: ITGEnvironment = ITGEnvironment.getTestDefault()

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
    private var polls: ArrayList<Poll> = ArrayList()

    // The predictions for the current channel
    private var predictions: ArrayList<Poll> = ArrayList()

    // The ratings for the current channel
    private var ratings: ArrayList<Rating> = ArrayList()

    // The wiki questions for the current channel
    private var wikis: ArrayList<Wiki> = ArrayList()

    // The products for the current channel
    private var products: ArrayList<Product> = ArrayList()

    // The user's set of poll answers
    private var pollAnswers: Map<String, String> = LinkedHashMap()

    // The user's set of trivia answers
    private var triviaAnswers: Map<String, String> = LinkedHashMap()

    // The user's set of rating answers
    private var ratingAnswers: Map<String, String> = LinkedHashMap()

    // The user's set of results for loaded predictions
    private var predictionResults: Map<String, PredictionResult> = LinkedHashMap()

    // The user's set of wagers for loaded predictions
    private var predictionWagers: Map<String, WagerInfo> = LinkedHashMap()

    // Current credits of viewer to bet into the game
    private var totalCredits: Double = 0.0

    // Expoints of user
    private var totalExpoints: Double = 0.0

    // Current level of viewer for this channel
    private var level: Int = 0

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

    private var initialVideoTime: Long = 0

    private var lastClockRefreshTime: Long = 0
    private var lastClockRefreshTimeStamp: Long = 0
    private var lastPausedClockID: String? = null

    // the notice to be displayed on the next interaction popup
    private var noticeInfo: NoticeInfo? = null
    private val imagePreloader = ImagePreloader()

    private var lastInteractionSetup: InteractionSetup? = null

    // Margin top of the video rectangle in the given activity
    private var videoMarginTop: Int = 0
    /**
     * Lazy so that density is read from a live context on first access. At density 2.0, 275 dp
     * gives 550 px; with no context it is 0.
     */
    private val sidebarMinPortraitHeight: Int by lazy { context.convertDpToPixel(275) }
    /**
     * At density 2.0, 500 dp gives 1000 px.
     */
    private val sidebarCommonPortraitHeight: Int by lazy { context.convertDpToPixel(500) }

    // True when there is channel info that is live or has no live flag
    private val isPusherNeeded: Boolean
        get() = channelInfo?.let { info -> info.live?.let { it == 1 } ?: true } ?: false

    /**
     * False when modules is null or its logo flag is null, and whenever either block flag is set.
     */
    private val isMenuEnabled: Boolean
        get() = (modules?.logo ?: false) && !blockMenu && !blockSidebar

    private var isLiveMode: Boolean = true

    // endregion

    // region Public variables
    var listener: ITGOverlayListener? = null
    var layoutListener: ITGLayoutListener? = null

    var animationType: ITGAnimationType = ITGAnimationType.FROM_BOTTOM

    var infoPopupFrequencySequence: List<Int> = arrayListOf(1, 5, 10, 15, 20, 25)
    var showNoticeAsActivity: Boolean = false
    var forceErrorDisplay: Boolean = false
    var defaultAutoCloseTime: Long = AUTO_CLOSE_DELAY_DEFAULT
    var closePopupTrigger: Int = 3
    /**
     * The four block flags start from saved preferences, read once at construction; later
     * assignments do not write back here.
     */
    var blockMenu: Boolean = preferences.getBlockMenu()
    var blockNotifications: Boolean = preferences.getBlockNotifications()
    var blockSlip: Boolean = preferences.getBlockSlip()
    var blockSidebar: Boolean = preferences.getBlockSidebar()
    var openMenuKey: ITGKey = ITGKey.UP
    var showUserAreaButton = false
    var customUserAreaAction = false
    var injectionDelay: Int? = null
        set(value) {
            // Non-positive values collapse to null, so 0 and -3 both mean no delay while 5 stays
            // 5. The stored value is always mirrored into pusher.
            field = if (value != null && value > 0) value else null
            // The setter runs only on assignment, never during construction, because the property
            // has no initializer.
            pusher.injectionDelay = field
        }
    // endregion

    // region Variables for handling business logic during the flow
    // Used to handle case when user interacts while the video is playing
    private var didNoticePauseVideo: Boolean = false
    private var didInteractionPauseVideo: Boolean = false

    private var willAutoClose: Boolean = false
    internal var animating: Boolean = false

    /**
     * Starts from the same default as defaultAutoCloseTime, so both are counted in seconds.
     */
    private var autoCloseTime: Long =
        AUTO_CLOSE_DELAY_DEFAULT // Number of seconds after which window will close if user hasn't interacted yet

    // For handling when the promotion should appear once when opening the activity
    private var isStarting: Boolean = true

    // For handling when the promotion should disappear in portrait/vertical mode
    private var hideInPortraitMode: Boolean = true

    private var totalAnswers = 0
    private var lastPopupAnswerCount = 0

    // For handling injection logs errors
    private var injectionLogs = ArrayList<InjectionLog>()

    // For handling starting injections
    private var didHandleStartingInjections = false

    // Last time the user viewed any interaction
    internal var lastAnalyticsSource: String? = null
    internal var lastAnalyticsSourceID: String? = null
    internal var lastAnalyticsTime: Long? = null

    // For handling pusher data
    private var pusher = PusherManager()
    private var chatManager = ChatManager()

    private var menuItems = listOf<ITGMenuItem>()
    private var moduleItems = listOf<Module>()

    private var isStopped = false
    /**
     * Volatile so a write on one thread is seen by reads on others.
     */
    @Volatile private var isVideoPaused = false

    private var designType: DesignType = DesignType.DEFAULT

    internal var timerSlices: List<Bitmap> = ArrayList()

    /**
     * Lazy, so the Handler is created on first use; its posts always run on the main thread.
     */
    private val noticeHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    // endregion

    constructor(context: Context, designType: DesignType = DesignType.DEFAULT) : super(context) {
        // Runs after inflation, so anything set up while inflating sees the DEFAULT design type.
        this.designType = designType
    }

    /**
     * Inflation constructor; designType stays DEFAULT on this path.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }

    /**
     * Init blocks and property initializers run in declaration order before any constructor body,
     * so the layout is inflated before designType is assigned or initAttrs runs.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_itg_overlay, this, true)
    }
}
