/*
 * Shows one page view at a time for a menu item inside the inflated sidebarContainer, sliding it
 * in or out and optionally closing it after a timer. Callers set sessionInfo, predictionsInfo,
 * categoryId, chatManager and listener before calling display, and the create methods pass them to
 * each page's configure, skipping configure when the data a page needs is null. display and
 * closeCurrent share current and currentItem, plus two main-thread handlers: one delays the
 * close-button reveal and old-view removal until the slide has run, the other holds the auto-close
 * timer.
 */
package com.valnolio.inthegametv.menu

import android.annotation.TargetApi
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout
import com.valnolio.inthegametv.ChatManager
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Advertising
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.PredictionDetails
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.SessionInfo
import com.valnolio.inthegametv.utils.Translation

class ITGSidebar : LinearLayout {

    /**
     * Runs the tasks timed to the slide animation; kept apart from closeSidebarHandler so clearing
     * the auto-close timer never cancels these.
     */
    private val sidebarHandler by lazy { Handler(Looper.getMainLooper()) }
    private val closeSidebarHandler by lazy { Handler(Looper.getMainLooper()) }

    internal var sessionInfo: SessionInfo? = null
    internal var predictionsInfo: List<PredictionDetails>? = null
    internal var categoryId: String? = null
    internal var chatManager: ChatManager? = null
    internal var current: ViewGroup? = null
    internal var currentItem: ITGMenuItem? = null
    internal var listener: SidebarListener? = null
    /**
     * True while an auto-close timer is pending, so resetAutoCloseIfAvailable knows there is one
     * to cancel.
     */
    private var autoClose = false

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
    super(context, attrs, defStyleAttr, defStyleRes) {
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
    super(context, attrs, defStyleAttr) {
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadLayout()
    }

    constructor(context: Context?) : super(context) {
        loadLayout()
    }

    /**
     * Every constructor calls this, attaching view_sidebar to this layout so sidebarContainer can
     * be found by id.
     */
    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_sidebar, this, true)
    }

    internal fun display(item: ITGMenuItem, designInfo: DesignInfo?, font: Font?,
                         advertising: Advertising?,
                         autoCloseTimer: Long = 0, closeIfOpened: Boolean = false) {
        // A pending auto-close is cancelled first, even when the same item is requested again and
        // nothing else changes.
        closeSidebarHandler.removeCallbacksAndMessages(null)
        // Read before current changes: the slide-in runs only when nothing was open, so switching
        // pages swaps content without animating.
        val willShow = !isVisible()
        // Requesting the open item again closes it only when closeIfOpened is set; otherwise
        // display returns with the timer already cleared.
        if (currentItem == item) {
            if(closeIfOpened) {
                closeCurrent()
            }
            return
        }
        // This also drops a page still waiting for removal from closeCurrent, so that delayed
        // removeView then finds nothing to remove.
        findViewById<LinearLayout>(R.id.sidebarContainer).removeAllViews()
        currentItem = item
        current = when (item) {
            ITGMenuItem.ACCOUNT -> {
                createAccountView(designInfo, font, advertising)
            }
            ITGMenuItem.LEADERBOARD -> {
                createLeaderboardView(designInfo, font, advertising)
            }
            ITGMenuItem.PREDICTIONS -> {
                createPredictionListView(designInfo, font, advertising)
            }
            ITGMenuItem.SHOP -> {
                createShopView(designInfo, font, advertising)
            }
            ITGMenuItem.CHAT -> {
                createChatView(designInfo, font, advertising)
            }
        }
        // initCloseButton reads current rather than its argument, so it must run after current is
        // assigned.
        current?.let { initCloseButton(it) }
        current!!.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<LinearLayout>(R.id.sidebarContainer).addView(current!!)
        findViewById<LinearLayout>(R.id.sidebarContainer).visibility = View.VISIBLE
        if(willShow){
            val animationID = if (Translation.isRTL()) R.anim.slide_right_in else R.anim.slide_left_in
            val animation = AnimationUtils.loadAnimation(context, animationID)
            findViewById<LinearLayout>(R.id.sidebarContainer).animation = animation
            findViewById<LinearLayout>(R.id.sidebarContainer).startAnimation(animation)
        }
        // The close button appears 400 ms later, on whichever page is current at that moment.
        sidebarHandler.postDelayed({
            showCloseBtnIfAvailable()
        }, SLIDE_ANIM_DELAY)
        // For example, 5000 closes the panel five seconds later unless display or
        // resetAutoCloseIfAvailable clears it first; zero or less sets no timer.
        if (autoCloseTimer > 0) {
            autoClose = true
            closeSidebarHandler.postDelayed({closeCurrent()}, autoCloseTimer)
        }
    }

    fun resetAutoCloseIfAvailable() {
        if(current != null && autoClose) {
            autoClose = false
            closeSidebarHandler.removeCallbacksAndMessages(null)
        }
    }

    fun closeCurrent() {
        // The old page is kept so it can be removed after the slide-out, while current is cleared
        // at once so isVisible turns false immediately.
        val accidental = current
        currentItem = null
        current = null
        hideCloseBtnIfAvailable()
        val animationID = if (Translation.isRTL()) R.anim.slide_left_out else R.anim.slide_right_out
        val animation = AnimationUtils.loadAnimation(context, animationID)
        findViewById<LinearLayout>(R.id.sidebarContainer).animation = animation
        findViewById<LinearLayout>(R.id.sidebarContainer).startAnimation(animation)
        sidebarHandler.postDelayed({
            // If display opened a new page during the 400 ms, the container stays visible and only
            // the old view is removed.
            if (current == null) {
                findViewById<LinearLayout>(R.id.sidebarContainer).visibility = View.INVISIBLE
            }
            accidental?.let {
                findViewById<LinearLayout>(R.id.sidebarContainer).removeView(it)
            }
        }, SLIDE_ANIM_DELAY)
    }

    /**
     * Goes by current, not the view's actual visibility, so it is false during the slide-out.
     */
    fun isVisible(): Boolean {
        return current != null
    }

    internal fun createAccountView(designInfo: DesignInfo?, font: Font?, advertising: Advertising?): ITGAccountView {
        val view = ITGAccountView(context)
        // Without sessionInfo the page is returned unconfigured.
        sessionInfo?.let {
            view.configure(it, designInfo, font, advertising, listener)
        }
        return view
    }

    internal fun createLeaderboardView(designInfo: DesignInfo?, font: Font?, advertising: Advertising?): ITGLeaderboardView {
        val view = ITGLeaderboardView(context)
        sessionInfo?.let {
            view.configure(it, designInfo, font, advertising)
        }
        return view
    }

    internal fun createPredictionListView(designInfo: DesignInfo?, font: Font?, advertising: Advertising?): ITGPredictionListView {
        val view = ITGPredictionListView(context)
        predictionsInfo?.let {
            view.configure(it, sessionInfo, designInfo, font, advertising)
        }
        return view
    }

    internal fun createShopView(designInfo: DesignInfo?, font: Font?, advertising: Advertising?): ITGShopView {
        val view = ITGShopView(context)
        val tmpSessionInfo = sessionInfo
        val tmpCategory = categoryId
        // The shop page needs both a category and a session; local copies let the mutable
        // properties be smart-cast.
        if (tmpCategory != null && tmpSessionInfo != null) {
            view.configure(tmpSessionInfo, tmpCategory, listener, designInfo, font, advertising)
        }
        return view
    }

    internal fun createChatView(designInfo: DesignInfo?, font: Font?, advertising: Advertising?): ITGChatView {
        val view = ITGChatView(context)
        val tmpSessionInfo = sessionInfo
        val tmpChatManager = chatManager
        if (tmpChatManager != null && tmpSessionInfo != null) {
            view.configure(tmpSessionInfo, tmpChatManager, designInfo, font, advertising)
        }
        return view
    }

    /**
     * Falls back to the sidebar itself when the page is not an ITGSidebarPage or returns no view.
     */
    fun viewToFocus(): View {
        return (current as? ITGSidebarPage)?.viewToInitialFocus() ?: this
    }

    fun takeFocus() {
        (current as? ITGSidebarPage)?.takeFocus()
    }

    private fun showCloseBtnIfAvailable(){
        (current?.findViewById(R.id.ib_close_panel) as? ImageButton?)?.visibility = View.VISIBLE
    }

    /**
     * Called from closeCurrent before current is cleared; the delayed showCloseBtnIfAvailable then
     * sees null and does nothing.
     */
    private fun hideCloseBtnIfAvailable(){
        (current?.findViewById(R.id.ib_close_panel) as? ImageButton?)?.visibility = View.GONE
    }

    private fun initCloseButton(thisInitCloseButton: ViewGroup) {
        current?.findViewById<ImageButton>(R.id.ib_close_panel)?.setOnClickListener {
            closeCurrent()
        }
    }


    interface SidebarListener {
        fun didSelectShopProduct(product: Product)
        fun didSelectCloseOption(option: CloseOption)
    }

    companion object {
        /**
         * One wait used both for revealing the close button and for cleaning up after a slide-out.
         */
        internal const val SLIDE_ANIM_DELAY = 400L
    }
}
