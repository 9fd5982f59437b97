package com.valnolio.inthegametv

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.core.view.isVisible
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
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.InjectionLog
import com.valnolio.inthegametv.network.Modules
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.WagerInfo
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.ImagePreloader
import com.valnolio.inthegametv.utils.SwipeGestureListener
import com.valnolio.inthegametv.utils.SwipeListener
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.ValidationUtils
import java.util.TimerTask
import kotlin.math.roundToInt

class ITGOverlayView : FrameLayout, ITGPollView.PollAnswerListener,
    ITGRatingView.RatingAnswerListener,
    ITGTriviaView.TriviaAnswerListener, ITGNotice.NoticeListener, ITGWikiView.WikiListener,
    ITGProductView.ProductViewListener,
    ITGCloseOptionsView.CloseOptionsListener, ITGUserAreaView.UserAreaViewListener,
    ITGMenu.MenuListener, SwipeListener, ITGPersonalAreaView.PersonalAreaViewListener,
    ITGSidebar.SidebarListener, ITGNoticeWiki.NoticeWikiListener {

    // Service manager for API calls
    private val serviceManager = ITGServiceManager()

    // Internal state variables
    internal val preferences = ITGPreferences(context)
    private var language: String? = null
    private var broadcaster = ""
    private var channelID = ""
    private var userBroadcasterForeignID: String? = null
    private var userInitialName: String? = null

    var environment: ITGEnvironment = ITGEnvironment.testDefault
    private var designInfo: DesignInfo? = null
    private var modules: Modules? = null
    private var font: Font? = null
    private var polls = ArrayList<Poll>()
    private var predictions = ArrayList<Poll>()
    private var ratings = ArrayList<Rating>()
    private var wikis = ArrayList<Wiki>()
    private var products = ArrayList<Product>()
    private var pollAnswers: Map<String, String> = LinkedHashMap()
    private var triviaAnswers: Map<String, String> = LinkedHashMap()
    private var ratingAnswers: Map<String, String> = LinkedHashMap()
    private var predictionResults: Map<String, PredictionResult> = LinkedHashMap()
    private var predictionWagers: Map<String, WagerInfo> = LinkedHashMap()
    var viewedClocks = mutableListOf<String>()
    var currentInteraction: ViewGroup? = null
    private var currentNotice: ViewGroup? = null
    var currentPopup: ViewGroup? = null
    var timerList = ArrayList<TimerTask>()
    private val imagePreloader = ImagePreloader()

    // Dimension calculations
    private val sidebarMinPortraitHeight: Int by lazy {
        // This is lazy, so the value is computed only when first used, after the context resources
        // are ready.
        context.convertDpToPixel(400)
    }
    private val sidebarCommonPortraitHeight: Int by lazy {
        context.convertDpToPixel(360)
    }

    // Configurable UI settings
    private var isLiveMode: Boolean = true
    private var listener: ITGOverlayListener? = null
    private var animationType: ITGAnimationType = ITGAnimationType.FROM_BOTTOM
    private var infoPopupFrequencySequence: List<Int> = arrayListOf(1, 5, 10, 15, 20, 25)
    private var defaultAutoCloseTime: Long = 5
    private var closePopupTrigger = 3

    // Feature block flags, restored from the stored preferences
    private var blockMenu = preferences.blockMenu
    private var blockNotifications = preferences.blockNotifications
    private var blockSlip = preferences.blockSlip
    private var blockSidebar = preferences.blockSidebar

    // Advanced UI settings
    private var openMenuKey: ITGKey = ITGKey.UP
    private var autoCloseTime: Long = 5

    // State control flags
    private var isStarting = true
    private var hideInPortraitMode = true

    // Data tracking
    private var injectionLogs = ArrayList<InjectionLog>()

    // Real-time communication
    private var pusher = PusherManager()
    private var chatManager = ChatManager()

    // Menu configuration
    private var menuItems: List<ITGMenuItem> = listOf()
    private var moduleItems: List<Module> = listOf()

    // Lifecycle management
    private var isStopped = false

    // Design customization
    var designType = DesignType.DEFAULT

    var timerSlices: MutableList<Bitmap> = mutableListOf()

    /**
     * Notice callbacks posted through this handler run on the main thread, where the views can be
     * changed.
     */
    private val noticeHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Constructors
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // The layout is attached directly to this view, so the lookups with `findViewById` resolve
        // against its children.
        LayoutInflater.from(this.context).inflate(R.layout.view_itg_overlay, this, true)
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        LayoutInflater.from(this.context).inflate(R.layout.view_itg_overlay, this, true)
        initAttrs(attrs)
    }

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

        // An invalid or null name leaves any name kept from an earlier load unchanged.
        if (userInitialName != null && ValidationUtils.isValidUsername(userInitialName)) {
            this.userInitialName = userInitialName
        }

        // The environment is set on the service manager before `checkChannel`, so the channel
        // requests go to the new environment.
        serviceManager.setEnvironment(environment)
        setBottomPaddingDp(0)

        // The first load has nothing to clear. Every later call to `load` resets the current
        // contents before the new channel is checked.
        if (!isStarting) resetContents()
        isStarting = false

        // Translation is configured from the new language before the channel check and gesture
        // setup run.
        Translation.configure(this.language, this.context)
        checkChannel()
        prepareGestures()
        configureOrientation()
    }

    fun onStart() {
        // The channel is checked again only if the view was marked stopped.
        if (isStopped) checkChannel()
    }

    private fun loadMenu() {
        Log.d(javaClass.simpleName, "load menu modules $modules")
        menuItems = ITGMenuItem.prepareMenuList(modules)
        moduleItems = Module.prepareModuleList(modules)
        findViewById<ITGMenu>(R.id.menu).configure(
            this.menuItems,
            this,
            this.designInfo,
            this.font,
            this.environment.resourceBaseURL
        )
        setupMenuBtnIfAvailable()
        // The listener and chat manager are set again on every menu load, so they stay current
        // after a refresh.
        findViewById<ITGSidebar>(R.id.sidebar).setListener(this)
        findViewById<ITGSidebar>(R.id.sidebar).setChatManager(this.chatManager)
    }

    /** Carregar o btn do menu **/
    private fun setupMenuBtnIfAvailable() {
        val hasMenuOption = this.isMenuEnabled()

        findViewById<ImageButton>(R.id.openMenuButton)?.isVisible = hasMenuOption
        // The button is turned 180 degrees in right-to-left layouts so the arrow points the
        // mirrored way.
        findViewById<ImageButton>(R.id.openMenuButton)?.rotation =
            if (isRTLEnabled()) 180f else 0f
        findViewById<ImageButton>(R.id.openMenuButton)?.setOnClickListener {
            // The menu state is checked again at click time, so the button follows the current
            // modules. When the menu is off, the button opens the sidebar instead.
            if (isMenuEnabled()) {
                findViewById<ITGMenu>(R.id.menu).takeFocus()
                findViewById<ITGSidebar>(R.id.sidebar).isVisible = false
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
        val manager = this.context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager ?: return
        // Swipe gestures are attached only outside television mode. If the UI mode service is
        // unavailable, no gestures are attached.
        if (manager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION)
            setOnTouchListener(SwipeGestureListener(this, context))
    }

    /**
     * Checks if the given channel is valid
     */
    private fun checkChannel() {
        serviceManager.checkChannels(this.broadcaster, this.designType) { channels, _ ->
            if (channels != null) {
                // The channel loads only if it is in this broadcaster's channel list. Otherwise,
                // or when the list cannot be fetched, the failure is only logged.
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
        this.authenticate()
        this.getChannelInfo()
    }


    /** Initialize the pusher service if needed*/
    private fun initPusherIfNeeded() {
        val isPusherNeeded = this.isPusherNeeded()
        Log.d(javaClass.simpleName, "initPusherIfNeeded, $isPusherNeeded")
        // A pusher that is already open is left alone. When it is closed and not needed, the
        // overlay leaves live mode.
        if (pusher.isClosed) {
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
        Log.d(this::class.simpleName, "Data refresh")
        this.authenticate()
        // The refresh runs the same sequence as the initial channel load, passing `true` to
        // `getChannelInfo`.
        this.getChannelInfo(true)
    }

    /**
     * Function to implement on onBackPress
     * @return boolean indicating if the back press was consumed
     */
    fun handleBackPressIfNeeded(): Boolean {
        // Back presses close the topmost layer first: popup, then notice, then sidebar, then menu,
        // then interaction. Returning false leaves the press to the host.
        if (currentPopup != null) {
            this.closePopup(currentPopup!!, false)
            return true
        }
        if (currentNotice != null) {
            this.closeNotice(currentNotice!!)
            return true
        }
        // After the sidebar closes, focus returns to the menu if the menu is still showing.
        if (this.findViewById<ITGSidebar>(R.id.sidebar).isVisible) {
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
        // This `when` covers every `ITGKey`, so adding a key needs a new branch here.
        return when (openMenuKey) {
            ITGKey.UP -> KeyEvent.KEYCODE_DPAD_UP
            ITGKey.DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
            ITGKey.LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
            ITGKey.RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
        }
    }

    companion object {
        /**
         * Returns 0 when the context is null. The result is rounded to the nearest pixel, so 400
         * dp at density 2.625 gives 1050 px, and 360 dp at density 1.5 gives 540 px.
         */
        internal fun Context?.convertDpToPixel(dp: Int): Int {
            return this?.let {
                val density = it.applicationContext.resources.displayMetrics.density
                (dp * density).roundToInt()
            } ?: 0
        }
    }
}
