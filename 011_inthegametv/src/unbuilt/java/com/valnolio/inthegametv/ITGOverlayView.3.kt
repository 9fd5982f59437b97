package com.valnolio.inthegametv

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.KeyEvent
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
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.SessionInfo
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.User
import com.valnolio.inthegametv.network.UserLevel
import com.valnolio.inthegametv.network.WagerInfo
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.SpriteUtils
import com.valnolio.inthegametv.utils.SwipeListener
import com.valnolio.inthegametv.utils.Translation
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.roundToInt

public class ITGOverlayView : FrameLayout,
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
   * The service manager for the network requests
   */
  private val serviceManager: ITGServiceManager = ITGServiceManager()

  /**
   * The preferences manager to persist the user session
   */
  internal val preferences: ITGPreferences

  /**
   * The language for the UI
   */
  private var language: String? = null

  /**
   * The broadcaster to load
   */
  private lateinit var broadcaster: String

  /**
   * The broadcaster's channel to load
   */
  private lateinit var channelID: String

  /**
   * The broadcaster id of the user
   */
  private var userBroadcasterForeignID : String? = null

  private var userInitialName: String? = null

  /**
   * The environment of the services
   */
  internal lateinit var environment: ITGEnvironment

  /**
   * The current user if any
   */
  private var user: User? = null

  /**
   * The information about the streamer
   */
  internal var channelInfo: StreamerInfo? = null

  /**
   * The list of polls
   */
  private lateinit var polls: ArrayList<Poll>

  /**
   * The list of predictions
   */
  private lateinit var predictions: ArrayList<Poll>

  /**
   * The list of ratings
   */
  private lateinit var ratings: ArrayList<Rating>

  /**
   * The wiki elements
   */
  private lateinit var wikis: ArrayList<Wiki>

  /**
   * The product elements
   */
  private lateinit var products: ArrayList<Product>

  /**
   * The user answers for the polls. Pairs of poll id and response id
   */
  private lateinit var pollAnswers: Map<String, String>

  /**
   * The user answers for the trivias. Pairs of trivia id and response id
   */
  private lateinit var triviaAnswers: Map<String, String>

  /**
   * The user answers for the ratings. Pairs of rating id and value
   */
  private lateinit var ratingAnswers: Map<String, String>

  /**
   * The user results for the predictions. Pairs of prediction id and result
   */
  private lateinit var predictionResults: Map<String, PredictionResult>

  /**
   * The user wagers for the predictions. Pairs of prediction id and wager
   */
  private lateinit var predictionWagers: Map<String, WagerInfo>

  /**
   * The total number of credits the user has as of now
   */
  private var totalCredits: Double = 0.0

  /**
   * The total number of expoints the user has as of now
   */
  private var totalExpoints: Double = 0.0

  /**
   * The level the user has as of now
   */
  private var level: Int = 0

  /**
   * The current opened interaction by the user
   */
  internal var currentInteraction: ViewGroup? = null

  /**
   * The current opened notice by the user
   */
  private var currentNotice: ViewGroup? = null

  /**
   * The current opened popup by the user
   */
  internal var currentPopup: ViewGroup? = null

  /**
   * The timers for the elements of the session
   */
  internal lateinit var timerList: ArrayList<TimerTask>

  /**
   * The video time received before the channel info was loaded
   */
  private var initialVideoTime: Long = 0

  /**
   * The video time of the last clock refresh
   */
  private var lastClockRefreshTime: Long = 0

  /**
   * The timestamp of the last clock refresh
   */
  private var lastClockRefreshTimeStamp: Long = 0

  /**
   * The last paused clock id
   */
  private var lastPausedClockID: String? = null

  /**
   * If the overlay is on live mode
   */
  private var isLiveMode = false

  /**
   * Whether the menu is blocked or not
   */
  private var blockMenu = false

  /**
   * Whether the notifications are blocked or not
   */
  private var blockNotifications = false

  /**
   * Whether the info slip is blocked or not
   */
  private var blockSlip = false

  /**
   * Whether the sidebar is blocked or not
   */
  private var blockSidebar = false

  /**
   * The key to use to open the menu
   */
  private var openMenuKey : ITGKey = ITGKey.MENU

  /*
   * Whether the starting injections were handled
   */
  private var didHandleStartingInjections: Boolean = false

  /**
   * The manager for pusher events
   */
  private var pusher = PusherManager()

  /**
   * If the overlay was stopped or not
   */
  private var isStopped = false

  /**
   * Whether the current video is paused.
   */
  @Volatile
  private var isVideoPaused = false

  /**
   * The bitmap slices used by the timers
   */
  internal lateinit var timerSlices: List<Bitmap>

  /**
   * Process a new key event
   * This method is internally used to manage key actions
   * @param event the event to process
   */
  public fun receivedKeyEvent(event: KeyEvent) {
    // Sidebar key events
    val sidebar = findViewById<ITGSidebar>(R.id.sidebar)
    // Any key press restarts the sidebar's auto-close, even keys that are handled elsewhere.
    sidebar?.resetAutoCloseIfAvailable()

    // Polls key events
    (currentInteraction as? ITGPollView)?.receivedKeyEvent(event)

    // Menu events
    val canHideMenu = openMenuKey == ITGKey.UP || openMenuKey == ITGKey.DOWN
    // The menu key toggles the menu only when no interaction, popup or sidebar is showing, so the
    // key cannot open the menu over them.
    if(isMenuEnabled() && currentInteraction == null && currentPopup == null && !findViewById<ITGSidebar>(R.id.sidebar).isVisible() && event.keyCode == getMenuKeyEvent()){
      if(isMenuVisible()){
        // The same key hides the menu only when the menu key is UP or DOWN. With any other menu
        // key, this key can open the menu but never close it.
        if(canHideMenu) hideMenu()
      } else showMenu()
    }
  }

  /**
   * Close the current interaction or notice
   */
  public fun closeCurrentInteraction(){
    // An open interaction takes precedence. The notice is closed only when there is no
    // interaction.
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
    // This runs later on the UI thread and acts only once the view has reached Started. A pause
    // before that leaves isVideoPaused false. The return value is post's result, not whether the
    // pause took effect.
    if (getState()?.value == ViewState.Started) {
      isVideoPaused = true
      // The timer bitmaps are reset on pause.
      SpriteUtils.resetTimerSlices(timerSlices)
      sendAnalyticsEventSimple("Timers_paused")
    }
  }

  /**
   * Handle actions to be performed when the media starts to run
   * @param time the current timestamp of the video in milliseconds
   */
  public fun videoPlaying(time: Long) {
    // This is written on the caller's thread here and inside a posted runnable in videoPaused,
    // which is why the field is volatile.
    isVideoPaused = false
    // Timers are rebuilt only once channel info is loaded, and then only when needed: when no
    // timers exist, when the video time is more than 1000 ms away from the last clock refresh, or
    // when more than 1000 ms of wall-clock time has passed since it. For example, a last refresh
    // at video time 10000 and a new time of 11500 differ by 1500, so every timer is cancelled and
    // the content is scheduled again from 11500.
    if(channelInfo != null && (timerList.isEmpty() || abs(time-lastClockRefreshTime) > 1000 || System.currentTimeMillis()-lastClockRefreshTimeStamp > 1000)) {
      removeAllTimers()
      channelInfo?.let { scheduleContent(it, time) }
    }
    else if(channelInfo == null){
      // Before channel info exists, nothing can be scheduled. Only the latest reported time is
      // kept.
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
    // Only the bottom padding is set. The other sides are reset to 0.
    val px = context.convertDpToPixel(margin)
    setPadding(0, 0, 0, px)
  }

  public fun onStop(){
    pusher.close()
    closeCurrentInteraction()
    // Timers are removed before their bitmap slices are recycled, and isStopped is set only after
    // teardown.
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
    closeCurrentInteraction()
    removeAllTimers()

    channelInfo = null
    // These fields are reassigned rather than cleared, which also initialises the lateinit
    // collections on first use.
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
  private fun removeAllTimers() {
    // Cancelled TimerTasks cannot be rescheduled, so the list is emptied and rescheduling must
    // create new tasks.
    for (timer in timerList) {
      timer.cancel()
    }
    timerList.clear()
  }

  /**
   * Authenticate with the stored token, or register a new user if there is none
   */
  private fun authenticate(){
    val token = preferences.getUserToken()
    if(token == null) {
      // With no stored token, a new user is registered. The token is saved only on success, and a
      // failure is only logged, leaving user unset.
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
      // If login with the stored token fails, this only logs. The token stays stored and is used
      // again on the next call.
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
    // Keys are cut at the first underscore, so "abc_2" becomes "abc". A key without an underscore
    // stays whole. If two keys share a prefix, the later entry wins.
    this.ratingAnswers = user.ratings?.mapKeys { it.key.substringBefore("_") }?.toMutableMap() ?: LinkedHashMap()
    this.pollAnswers = user.polls?.mapKeys { it.key.substringBefore("_") }?.toMutableMap() ?: LinkedHashMap()
    // A trivia with no answer maps to an empty string rather than being dropped.
    this.triviaAnswers = user.trivias?.mapKeys { it.key.substringBefore("_") }?.mapValues { it.value.answer ?: "" }?.toMutableMap() ?: LinkedHashMap()
    this.predictionResults = user.predictionsResults?.toMutableMap() ?: LinkedHashMap()
    // Wagers come from local preferences, not from the user response.
    this.predictionWagers = preferences.getWagers() ?: LinkedHashMap()
    this.totalCredits = user.amount_of_credits_won ?: 0.0
    this.totalExpoints = user.expirience_points ?: 0.0
    // The numeric level is used when present. Otherwise it is parsed from userLevel.
    this.level = user.level ?: UserLevel.parseAsIntUserLevel(user.userLevel)

    findViewById<ITGSidebar>(R.id.sidebar).setSessionInfo(SessionInfo(user,
      totalCredits, channelID, broadcaster, environment, language ?: "en"))
  }

  /**
   * Get the current points of the user
   * @return the credits, expoints and level of the user
   */
  public fun getCurrentPointsInfo(): ITGPointsInfo {
    return ITGPointsInfo(totalCredits, totalExpoints, level)
  }

  private enum class ViewState(public val value: Int) {
    Starting(0),
    Started(1)
  }

  public companion object {
    internal fun Context?.convertDpToPixel(dp: Int): Int {
      // A null context gives 0 px. Otherwise the result is rounded, so 16 dp at density 2.75 gives
      // 44 px.
      if (this == null) return 0
      val metrics = applicationContext.resources.displayMetrics
      val px = dp * (metrics.density)
      return px.roundToInt()
    }
  }
}
