package com.valnolio.inthegametv

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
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
import com.valnolio.inthegametv.menu.ITGChatView
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGMenuItem
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.menu.Module
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.Injection
import com.valnolio.inthegametv.network.InjectionLog
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.utils.DirectionHelper
import com.valnolio.inthegametv.utils.SwipeListener
import kotlin.math.roundToInt

class ITGOverlayView(context: Context)
    : FrameLayout(context),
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
    private var designInfo: DesignInfo? = null
    private var font: Font? = null
    var currentInteraction: ViewGroup? = null
    private var listener: ITGOverlayListener? = null

    private var animating = false
    private var injectionLogs = ArrayList<InjectionLog>()
    /**
     * Gate for handleRecoveredInjection: recovered injections are dropped until this is true.
     */
    private var didHandleStartingInjections = false

    var lastAnalyticsSource: String? = null
    var lastAnalyticsSourceID: String? = null
    var lastAnalyticsTime: Long? = null


    /**
     * Marked volatile because it can be read from threads other than the one that sets it.
     */
    @Volatile
    var isVideoPaused = false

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
        fun overlayRequestedPortraitTopGap():Int
    }

    enum class Panel {
        MENU, SIDEBAR, EXTRA_INFO, OVERLAY, NONE
    }

    /**
     * Recovered injections are ignored until the starting injections have been handled. Each one
     * is then shown at most once: its log is recorded before the age check, so an injection too
     * old to show is also never reconsidered.
     */
    internal fun handleRecoveredInjection(injection: Injection) {
        if (!didHandleStartingInjections) return
        val injectionLog = injection.injectionLog
        val alreadyAnswered = injectionLogs.any { it.matches(injectionLog) }
        if (!alreadyAnswered) {
            injectionLogs.add(injectionLog)
            // Milliseconds are divided down to seconds to match injection_timestamp. At now = 1000
            // s, an injection stamped 950 is shown (50 < 60) and one stamped 940 is not.
            val timeElapsed =
                System.currentTimeMillis() / 1000 - injection.injection_timestamp
            // only injections from the last minute are shown again
            if (timeElapsed < 60) {
                // When the server leaves these null, the interaction closes after being answered
                // and is not limited to once per user.
                val interactionOptions = InteractionOptions(
                    injection.timeToStay,
                    injection.isPause,
                    injection.close_post_interaction ?: true,
                    injection.once_per_user ?: false,
                    injection.feedbackTime
                )

                Log.d("ITG", "Recovered injection")
                injectionLogs.add(injection.injectionLog)
                lastAnalyticsSource = "injection"
                lastAnalyticsSourceID = injection.id
                lastAnalyticsTime = injection.injection_timestamp
                displayInteraction(injection.id, injection.module, interactionOptions, simpleModule = injection.simpleModule)
            }
        }
    }

    /**
     * The branches are tried in order and the first match wins. Any result that lands in the menu
     * is then moved to one of its edge items below.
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
        val isInvalidFocus = focused == null && isInvalidNewFocus

        var focus = when {
            //stay on the sidebar
            oldFocusPanelKind == Panel.SIDEBAR && isDirectionUpOrDown && isInvalidNewFocus -> {
                focused
            }
            // With no focus at all, the visible panel is chosen in priority order: menu, then
            // sidebar, then the current interaction.
            isInvalidFocus && isMenuVisible() -> {
                menuFocus(DirectionHelper.isDirectionStart(this, direction))
            }
            isInvalidFocus && isSidebarVisible() -> {
                getSidebarFocus()
            }
            isInvalidFocus && currentInteraction != null -> {
                getCurrentInteractionFocus()
            }
            // Moving up from the menu or the extra info area goes to the sidebar when it is shown.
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
            // Any view the framework found inside a known panel is accepted before the fallback to
            // the current interaction.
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

        // Entering the menu always starts at an edge item. Moving toward the start picks the last
        // item, and any other direction picks the initial one.
        if(focus != null && panelKind(focus) == Panel.MENU) {
            focus = menuFocus(DirectionHelper.isDirectionStart(this, direction))
        }

        return focus
    }

    /**
     * This branch only runs when currentInteraction is set, which getCurrentInteractionFocus
     * relies on.
     */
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


    /**
     * True for EXTRA_INFO, OVERLAY and NONE.
     */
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

    /**
     * Throws if currentInteraction is null or not an ITGInteraction, so callers must check it
     * first.
     */
    private fun getCurrentInteractionFocus() =
        (currentInteraction as ITGInteraction).initialFocusView

    /**
     * The order matters. Every descendant of this view matches OVERLAY, so that check must stay
     * last or it would hide the more specific panels.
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
     * The walk up the parents stops at the first parent that is not a View, such as the view root.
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

    /**
     * Matching is by id, so any view under a container with extraInfoContainer counts.
     */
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

    /**
     * Both openMenu and closeMenu do nothing when the menu is already in the requested state.
     */
    fun openMenu() {
        if (!isMenuVisible()) {
            showMenu()
        }
    }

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
     * willOpen is read before display() makes the sidebar visible. The video is only shrunk and
     * focus only moved when the sidebar was hidden before this call.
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
            // For example, at density 2.0 the 192 dp sidebar makes the video 384 px narrower.
            val width = context.convertDpToPixel(192).toFloat()
            listener?.overlayResizeVideoWidth(width)
            sidebarRequestFocusIfNeeded(findViewById<ITGSidebar>(R.id.sidebar).current
                ?: findViewById(R.id.sidebar))
        }
    }

    private fun closeSidebarModuleDirectly(module: Module) {
        Log.d(this::class.java.simpleName, "closeSidebarModuleDirectly ${module.module}")
        // Closing a module that is not the current sidebar page does nothing.
        if (findViewById<ITGSidebar>(R.id.sidebar).currentItem == module.menuItem) {
            closeSidebar()
            resizeSidebar()
        }
    }

    /**
     * Returns null whenever the sidebar is hidden, even if it still holds a current item.
     */
    fun currentSidebarPage(): ITGMenuItem? {
        return if (findViewById<ITGSidebar>(R.id.sidebar).isVisible())
            findViewById<ITGSidebar>(R.id.sidebar).currentItem
        else
            null
    }

     companion object {
        /**
         * A null context yields 0. The density comes from the application context, so 192 dp at
         * 1.5 gives 288 px.
         */
        internal fun Context?.convertDpToPixel(dp: Int): Int {
            if (this == null) return 0
            val px = dp * applicationContext.resources.displayMetrics.density
            return px.roundToInt()
        }

        internal fun onMenuButtonClicked(overlay: ITGOverlayView, view: View) {
            if (overlay.isMenuVisible()) {
                overlay.hideMenu()
            } else {
                overlay.showMenu()
            }
        }

        /**
         * Timers are cleared as the video pauses, so nothing scheduled fires while playback is
         * stopped.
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
          * animating is cleared only after the view has been removed from the container.
          */
         internal fun onInteractionClosed(overlay: ITGOverlayView, view: ViewGroup) {
             overlay.findViewById<LinearLayout>(R.id.container).removeView(view)
             overlay.animating = false
         }

    }

}
