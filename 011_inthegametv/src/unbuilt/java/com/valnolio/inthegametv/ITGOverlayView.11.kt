package com.valnolio.inthegametv

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGInteraction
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
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.menu.ITGSidebarPage
import com.valnolio.inthegametv.menu.Module
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.Conditional
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.InteractionSetup
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionDetails
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.WagerInfo
import com.valnolio.inthegametv.utils.SwipeListener
import kotlin.math.roundToInt

class ITGOverlayView : FrameLayout, ITGPollView.PollAnswerListener, ITGRatingView.RatingAnswerListener,
    ITGTriviaView.TriviaAnswerListener, ITGNotice.NoticeListener,
    ITGWikiView.WikiListener, ITGProductView.ProductViewListener, ITGCloseOptionsView.CloseOptionsListener,
    ITGUserAreaView.UserAreaViewListener, ITGMenu.MenuListener,
    SwipeListener, ITGPersonalAreaView.PersonalAreaViewListener, ITGSidebar.SidebarListener,
    ITGNoticeWiki.NoticeWikiListener {

    constructor(context : Context) : super(context)

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes)

    /********************* CLASS DATA *********************/
    private var channelInfo: StreamerInfo? = null
    private var designInfo: DesignInfo? = null
    private var font: Font? = null
    private lateinit var predictions: ArrayList<Poll>
    private lateinit var products: ArrayList<Product>
    private lateinit var pollAnswers: Map<String, String>
    private lateinit var triviaAnswers: Map<String, String>
    private lateinit var predictionResults: Map<String, PredictionResult>
    private lateinit var predictionWagers: Map<String, WagerInfo>
    private var currentInteraction: ViewGroup? = null
    private var lastInteractionSetup: InteractionSetup? = null
    private var listener : ITGOverlayListener? = null
    private var blockSidebar = false
    private var hideInPortraitMode = false
    private var lastAnalyticsSource : String? = null
    private var lastAnalyticsSourceID : String? = null
    private var lastAnalyticsTime : Long? = null
    private var moduleItems : List<Module> = emptyList()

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
        fun overlayRequestedPortraitTopGap(): Int
    }

    /********************* COMPANION OBJECT *********************/
    companion object {

        /**
         * A null context gives 0. Otherwise dp × density is rounded, so 192 dp at 1.5 gives 288
         * px.
         */
        internal fun Context?.convertDpToPixel(dp: Int): Int {
            if (this == null) {
                return 0
            }
            val resources = applicationContext.resources
            val metrics = resources.displayMetrics
            return (dp * metrics.density).roundToInt()
        }

    }

    /********************* MENU *********************/
    fun hideMenu() {
        findViewById<ImageButton>(R.id.openMenuButton)?.setImageResource(R.drawable.ic_open_menu)
        findViewById<ITGMenu>(R.id.menu).hide()
        // Focus goes back to the open interaction before the menu's focus is released.
        currentInteraction?.let {
            (it as? ITGInteraction)?.startFocus()
        }
        menuReleaseFocusIfNeeded()
    }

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

    fun closeSidebar(replacing: Boolean = false) {
        findViewById<ITGSidebar>(R.id.sidebar).closeCurrent()
        listener?.overlayDidHideSidebar()
        listener?.overlayResetVideoWidth()
        // When replacing, focus is kept for the page that follows.
        if (!replacing) {
            sidebarReleaseFocusIfNeeded()
        }
    }

    private fun displaySidebarByModule(simpleModule: String, autoCloseTime: Long) {
        // While `blockSidebar` is set, module requests are ignored.
        if (blockSidebar) {
            return
        }
        // Read before `display`, so the show callbacks, the video width change and the focus
        // request fire only when the sidebar goes from hidden to shown.
        val willOpen = !isSidebarVisible()
        Log.d(javaClass.simpleName, "displaySidebarByModule $simpleModule $autoCloseTime")
        // An unknown module name shows nothing and sends no analytics.
        moduleItems.firstOrNull { it.module == simpleModule }?.let { module ->
            findViewById<ITGSidebar>(R.id.sidebar)?.display(
                module.menuItem, designInfo, font,
                findAdvertising(module.menuItem), autoCloseTime, true
            )
            resizeSidebar()
            sendAnalyticsEventSimple(module.menuItem.moduleName)
            if (willOpen) {
                getListener()?.overlayDidShowSidebar()
                // 192 dp at density 2.0 gives 384 px, by which the video width is resized.
                val size = context.convertDpToPixel(192).toFloat()
                getListener()?.overlayResizeVideoWidth(size)
                val sidebar = findViewById<ITGSidebar>(R.id.sidebar)
                sidebarRequestFocusIfNeeded(sidebar.current ?: sidebar)
            }
        }
    }

    /********************* PREDICTIONS *********************/
    private fun getPredictionsInfo(): List<PredictionDetails>? {
        // Null means no channel is known. An empty list means no prediction has a result yet.
        if (channelInfo == null) {
            return null
        }
        return predictions.mapNotNull {
            // Wagers are optional; a prediction without a result is dropped.
            val wagers = predictionWagers[it.id]
            // Results are stored per prediction and channel
            val resultID = "${it.id}_____${channelInfo!!.id}"
            predictionResults[resultID]?.let { result ->
                PredictionDetails(it, result, wagers?.wager, wagers?.wagerWin, wagers?.win)
            }
        }
    }

    private fun validateConditions(conditional: Conditional?): Boolean {
        Log.d(javaClass.simpleName, "validateConditions $conditional answers $pollAnswers $triviaAnswers")
        // A null conditional, null conditions or an empty list all pass. A poll answer takes
        // precedence over a trivia answer with the same id.
        return conditional?.conditions?.all { condition ->
            val answer = pollAnswers[condition.id] ?: triviaAnswers[condition.id]
            // An unanswered condition passes only when its expected answer is null.
            answer == condition.answer
        } ?: true
    }

    /********************* ProductViewListener IMPLEMENTATION *********************/
    override fun didSelectShopProduct(product: Product) {
        // Products without an id are ignored. Otherwise the entry with the same id is replaced, or
        // the product is appended.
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

    private fun configureOrientation(config: Configuration? = null) {
        Log.d(javaClass.simpleName, "configureOrientation $config")
        // Menu visibility is captured before the menu may be cleared and reloaded below, so a
        // shown menu is shown again at the end.
        val isMenuShown = findViewById<ITGMenu>(R.id.menu)?.isVisible ?: false
        // Features are hidden only in portrait with `hideInPortraitMode` set.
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
                // In landscape the height resize runs 500 ms later on the main thread. In portrait
                // the reset is immediate.
                Handler(Looper.getMainLooper()).postDelayed({
                    interactionResizeVideoHeight()
                }, 500L)
            }
        }
        // The menu is rebuilt only off TV, and only once it is ready.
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
            width = if (!portrait) {
                resources.getDimensionPixelOffset(if (isTV) R.dimen.sidebar_width_tv else R.dimen.sidebar_width)
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    private fun replaceSidebarIfNeeded(portrait: Boolean) {
        // Current page and module are read before `closeSidebar`, so the delayed reopen knows
        // which module to show.
        val sidebarCurrent = findViewById<ITGSidebar>(R.id.sidebar)?.current
        val currentModule = (sidebarCurrent as? ITGSidebarPage)?.sidebarModule()
        // Reopen the sidebar page when its layout does not match the new orientation
        if (sidebarCurrent != null && (sidebarCurrent as? ITGSidebarPage)?.isPortrait() != portrait) {
            // `true` keeps focus with the sidebar while its page is swapped for the new
            // orientation.
            closeSidebar(true)
            // Reopens after 410 ms with an auto-close time of 0.
            postDelayed({
                currentModule?.module?.let { displaySidebarByModule(it, 0L) }
            }, 410L)
        }
    }

    private fun replaceInteractionIfNeeded(portrait: Boolean) {
        // A current view that is not an `ITGInteraction` yields null, which never equals
        // `portrait`, so it always counts as mismatched.
        if (currentInteraction != null && (currentInteraction as? ITGInteraction)?.isPortrait() != portrait) {
            // Without a stored setup nothing is closed, and the mismatched interaction stays on
            // screen.
            val setup = lastInteractionSetup ?: return
            closeInteraction(currentInteraction!!, false)
            // Reopen the interaction for the new orientation with the time it has left
            val timeElapsed = (System.currentTimeMillis() - setup.timestamp) / 1000
            // Whole seconds left, truncated. With a time of 60 and 45 999 ms elapsed: 45 s
            // elapsed, 15 left. Under 3 seconds the interaction stays closed and is not reopened.
            val timeLeft = setup.options.time - timeElapsed.toInt()
            if (timeLeft < 3) {
                return
            }
            val options = setup.options
            // `options` is the same object held by `lastInteractionSetup`, so the shortened time
            // is written back into the stored setup too.
            options.time = timeLeft
            displayInteraction(setup.id, setup.type, options, false, setup.simpleModule)
        }
    }

    private fun hideContainer() {
        findViewById<LinearLayout>(R.id.noticeContainer)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.container)?.visibility = View.GONE
        // INVISIBLE keeps the content container's layout space, unlike the GONE containers above.
        findViewById<FrameLayout>(R.id.contentContainer)?.visibility = View.INVISIBLE
    }

}
