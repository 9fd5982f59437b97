/*
 * A FrameLayout overlay that inflates its own layout when built, keeps the state of one channel
 * session, and receives callbacks from the interaction views, menu, sidebar and swipe handling. A
 * host calls load() to set the channel, broadcaster and environment. load() then sets up the
 * service manager and translations, clears earlier contents on any later call, and checks the
 * channel unless the user has closed the overlay locally. Events go back to the host through
 * listener, and layoutListener lets the host supply its own views. Gesture and orientation setup
 * run on every load, even when the overlay is closed.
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
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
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
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.InjectionLog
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
import com.valnolio.inthegametv.utils.Translation
import java.util.TimerTask

class ITGOverlayView
    : FrameLayout, ITGPollView.PollAnswerListener, ITGRatingView.RatingAnswerListener, ITGTriviaView.TriviaAnswerListener, ITGNotice.NoticeListener, ITGWikiView.WikiListener, ITGProductView.ProductViewListener, ITGCloseOptionsView.CloseOptionsListener, ITGUserAreaView.UserAreaViewListener, ITGMenu.MenuListener, SwipeListener, ITGSidebar.SidebarListener {
    // Callbacks to the hosting player for playback control, focus handoff, sidebar visibility,
    // user-area taps and a close chosen by the user together with its timestamp.
    interface ITGOverlayListener {
        fun overlayRequestedPause()
        fun overlayRequestedPlay()
        fun overlayRequestedFocus(focusView: View)
        fun overlayReleasedFocus(popMessage: Boolean)
        fun overlayClickedUserArea()
        fun overlayClosedByUser(type: CloseOption, timestamp: Long)
        fun overlayDidShowSidebar()
        fun overlayDidHideSidebar()
        fun overlayDidTapVideo()
    }
    // Lets the host provide its own view for each interaction type; every return type is nullable.
    interface ITGLayoutListener {
        fun customPollView(): ITGPollView?
        fun customRatingView(): ITGRatingView?
        fun customTriviaView(): ITGTriviaView?
        fun customNoticeView(): ITGNotice?
        fun customWikiView(): ITGWikiView?
        fun customProductView(): ITGProductView?
        fun customCloseOptionsView(): ITGCloseOptionsView?
    }
    private val serviceManager = ITGServiceManager()
    // Property initializers run after the FrameLayout super constructor, so the view's context is
    // already set when the preferences are built.
    internal val preferences: ITGPreferences = ITGPreferences(context)
    private var language: String? = null
    // Empty until load() stores the values passed in.
    private var broadcaster: String = ""
    private var channelID: String = ""
    private var userBroadcasterForeignID: String? = null
    private var userInitialName: String? = null
    private var isPlaying = false
    // Holds the test environment until load() replaces it and passes it on to serviceManager.
    private var environment : ITGEnvironment = ITGEnvironment.testDefault
    private var user: User? = null
    internal var channelInfo: StreamerInfo? = null
    private var designInfo: DesignInfo? = null
    private var modules: Modules? = null
    private var polls = ArrayList<Poll>()
    private var predictions = ArrayList<Poll>()
    private var ratings = ArrayList<Rating>()
    private var wikis = ArrayList<Wiki>()
    private var products = ArrayList<Product>()
    private var pollAnswers: MutableMap<String, String> = mutableMapOf()
    private var triviaAnswers: MutableMap<String, String> = mutableMapOf()
    private var ratingAnswers: MutableMap<String, String> = mutableMapOf()
    private var predictionResults: MutableMap<String, PredictionResult> = mutableMapOf()
    private var predictionWagers: MutableMap<String, WagerInfo> = mutableMapOf()
    private var totalCredits: Double = 0.0
    private var totalExpoints: Double = 0.0
    private var level: Int = 0
    // The interaction, notice and popup now on screen, or null when none is shown.
    internal var currentInteraction: ViewGroup? = null
    private var currentNotice: ViewGroup? = null
    internal var currentPopup: ViewGroup? = null
    internal var timerList = ArrayList<TimerTask>()
    private var initialVideoTime = 0L
    private var lastClockRefreshTime = 0L
    private var lastClockRefreshTimeStamp = 0L
    private var lastPausedClockID: String? = null
    private var noticeInfo: NoticeInfo? = null
    private val imagePreloader = ImagePreloader()
    private var isLiveMode: Boolean = true
    var backCallback: OnBackPressedCallback? = null
    // Without channel info no pusher; a channel with no live flag counts as live
    private fun isPusherNeeded() : Boolean
    {
        if (channelInfo == null) {
            return false
        } else {
            // For example, live == 1 gives true, live == 0 gives false, and a missing live flag
            // falls through to true.
            return channelInfo?.live?.let { it == 1 } ?: true
        }
    }
    var listener: ITGOverlayListener? = null
    var layoutListener: ITGLayoutListener? = null
    var animationType = ITGAnimationType.FROM_BOTTOM
    var showNotices: Boolean = true
    var infoPopupFrequencySequence: List<Int> = arrayListOf(1, 5, 10, 15, 20, 25)
    var showNoticeAsActivity: Boolean = false
    var forceErrorDisplay: Boolean = false
    var defaultAutoCloseTime: Long = AUTO_CLOSE_DELAY_DEFAULT
    var closePopupTrigger = 3
    var menuEnabled = false
    // Zero and negative values are stored as null, so setting 0 stores null and setting 5 stores
    // 5. The stored value is forwarded to pusher each time. The initial null is written to the
    // backing field without calling this setter, so pusher being declared further down causes no
    // problem during construction.
    var injectionDelay: Int? = null
        set(value) {
            field = when (value) {
                null -> null
                else -> if (value > 0) value else null
            }
            pusher.setInjectionDelay(field)
        }

    // Session flags that start false, or true for isStarting, before any load.
    private var didPauseVideo : Boolean = false
    private var willAutoClose : Boolean = false
    internal var animating: Boolean = false
    private var autoCloseTime = AUTO_CLOSE_DELAY_DEFAULT
    private var isStarting = true
    private var totalAnswers = 0
    private var lastPopupAnswerCount : Int = 0
    private var injectionLogs = ArrayList<InjectionLog>()
    private var didHandleStartingInjections: Boolean = false
    private var hideInPortraitMode : Boolean = true
    internal var lastAnalyticsSource: String? = null
    internal var lastAnalyticsSourceID: String? = null
    internal var lastAnalyticsTime: Long? = null

    private var pusher = PusherManager()

    private var chatManager = ChatManager()

    // Inflating with attachToRoot true adds the layout's children directly to this FrameLayout.
    // The init block runs before any secondary constructor body, so the children exist before
    // initAttrs is called.
    init {
        LayoutInflater.from(context).inflate(R.layout.view_itg_overlay, this, true)
    }

    // This constructor has no attribute set, so initAttrs is not called.
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    // The three optional arguments default to null, and all six arguments overwrite the stored
    // fields on each call.
    fun load(channelID: String,
             broadcasterName: String,
             environment: ITGEnvironment,
             language: String? = null,
             userBroadcasterForeignID: String? = null,
             userInitialName: String? = null) {

        this.language = language
        this.channelID = channelID
        this.broadcaster = broadcasterName
        this.environment = environment
        this.userBroadcasterForeignID = userBroadcasterForeignID
        this.userInitialName = userInitialName
        // The environment must reach serviceManager before checkChannel runs below.
        serviceManager.setEnvironment(this.environment)

        // Ensure no bottom margin
        setBottomPaddingDp(0)

        // reset contents if needed
        if (!isStarting) {
            resetContents()
        }

        isStarting = false
        // Receives the language passed to load(), which may be null.
        Translation.configure(this.language, context)

        // A locally stored closed flag skips only checkChannel; the gesture and orientation setup
        // below still runs.
        if (preferences.isClosed()) { // check local closed preference

            Log.e("ITG", "User disabled ITG interaction")
        }
        else {

            checkChannel()

        }

        prepareGestures()

        // force orientation config (auto layout)
        configureOrientation()
    }

    // Defaults shared by every instance; autoCloseTime and defaultAutoCloseTime start from
    // AUTO_CLOSE_DELAY_DEFAULT.
    companion object {
        private const val AUTO_CLOSE_DELAY_DEFAULT = 5L
        private const val AUTO_CLOSE_NOTICE_DELAY_DEFAULT = 8L
        private const val NOTICE_HIDE_DELAY_MS = 10000L
        private const val ANSWER_KEYS_DELIMITER = "_"
    }

}
