/*
 * Hosts one menu page at a time in a sliding side panel, building the page for a chosen
 * ITGMenuItem from the session, prediction, category and chat data set on its fields beforehand.
 * display swaps the new page into sidebarContainer and slides the container in only when nothing
 * was open. After the slide delay it reveals the page's close button, and it can schedule an
 * automatic close. closeCurrent clears the open state at once, slides the container out and
 * removes the old page after the same delay. Two main-thread handlers split this work, so the
 * auto-close timer can be cancelled without touching the delayed post-slide steps.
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
import kotlinx.android.synthetic.main.view_sidebar.view.*

class ITGSidebar : LinearLayout {
    // Runs the post-slide steps (close button reveal, container hide, old view removal) on the
    // main thread; nothing here cancels it, so a step posted by an earlier call can still run
    // later.
    private val sidebarHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    // Read only when a page is built, so these must be set before display; a page whose required
    // data is null is added without configure being called.
    internal var sessionInfo: SessionInfo? = null
    internal var predictionsInfo: List<PredictionDetails>? = null
    internal var categoryId: String? = null
    // A non-null value means the sidebar counts as open, as isVisible reports.
    internal var current: ViewGroup? = null
    internal var currentItem: ITGMenuItem? = null
    internal var listener: SidebarListener? = null
    internal var chatManager: ChatManager? = null

    // Set while display's auto-close timer is pending, so resetAutoCloseIfAvailable cancels only a
    // timer that display started.
    private var autoClose: Boolean = false

    interface SidebarListener {
        fun didSelectShopProduct(product: Product)
        fun didSelectCloseOption(option: CloseOption)
    }

    companion object {
        /**
         * Milliseconds waited after a slide starts before the close button is shown or the closed
         * page is removed.
         */
        const val SLIDE_ANIM_DELAY: Long = 400
    }

    constructor(context: Context?) : super(context) {
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        loadLayout()
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        loadLayout()
    }

    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_sidebar, this, true)
    }

    // Holds only the auto-close timer, so clearing all of its callbacks cancels that timer and
    // leaves sidebarHandler's work alone.
    private val closeSidebarHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    internal fun display(item: ITGMenuItem,
                         designInfo: DesignInfo?,
                         font: Font?,
                         advertising: Advertising?,
                         autoCloseTimer: Long = 0,
                         closeIfOpened: Boolean = false) {
        // Drops any pending auto-close from an earlier display first, so an old timer cannot close
        // the page shown now.
        closeSidebarHandler.removeCallbacksAndMessages(null)

        // Read before current changes, so it is true only when no page was open; switching
        // straight from one page to another swaps the content without the slide-in.
        val willShow: Boolean = !this.isVisible()

        // Choosing the open item again shows nothing new: it either closes the page when
        // closeIfOpened is set or returns with the page left as is.
        if (currentItem == item) {
            if (closeIfOpened) {
                closeCurrent()
            }

            return
        }

        sidebarContainer.removeAllViews()

        currentItem = item

        // The when has no else branch, so it compiles only while these branches cover every
        // ITGMenuItem.
        current = when (item) {
            ITGMenuItem.ACCOUNT -> createAccountView(designInfo, font, advertising)
            ITGMenuItem.LEADERBOARD -> createLeaderboardView(designInfo, font, advertising)
            ITGMenuItem.PREDICTIONS -> createPredictionListView(designInfo, font, advertising)
            ITGMenuItem.SHOP -> createShopView(designInfo, font, advertising)
            ITGMenuItem.CHAT -> createChatView(designInfo, font, advertising)
        }

        current?.let { initCloseButton(it) }

        current!!.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        sidebarContainer.addView(current!!)
        (sidebarContainer as? ViewGroup)?.visibility = View.VISIBLE

        if (willShow) {
            // In right-to-left layouts the panel slides in from the other side; closeCurrent makes
            // the matching choice for its slide-out.
            val animationID = if (Translation.isRTL()) R.anim.slide_right_in else R.anim.slide_left_in
            val animation = AnimationUtils.loadAnimation(this.context, animationID)
            sidebarContainer.animation = animation
            sidebarContainer.startAnimation(animation)
        }

        // Runs on every display, including a page swap, so the close button appears only after the
        // slide delay.
        sidebarHandler.postDelayed({
            showCloseBtnIfAvailable()
        }, SLIDE_ANIM_DELAY)

        // A timer of zero or less leaves the page open until it is closed in some other way.
        if (autoCloseTimer > 0) {
            autoClose = true
            closeSidebarHandler.postDelayed({
                closeCurrent()
            }, autoCloseTimer)
        }
    }

    // Keeps the page open by cancelling the pending auto-close; it does nothing when no page is
    // open or display started no timer.
    fun resetAutoCloseIfAvailable() {
        if( current != null && autoClose ){
            autoClose = false
            closeSidebarHandler.removeCallbacksAndMessages(null)
        }
    }

    fun closeCurrent() {
        // Keeps the closing page so it can be removed after the slide-out, because current is
        // cleared straight away.
        val view = current
        currentItem = null
        current = null
        hideCloseBtnIfAvailable()
        val animationID = if (Translation.isRTL()) R.anim.slide_left_out else R.anim.slide_right_out
        val animation = AnimationUtils.loadAnimation(this.context, animationID)
        sidebarContainer.animation = animation
        sidebarContainer.startAnimation(animation)
        // If display opens a new page during the delay, current is no longer null, so the
        // container stays visible and only the old page is removed.
        sidebarHandler.postDelayed({
            if (current == null) {
                (sidebarContainer as? ViewGroup)?.visibility = View.INVISIBLE
            }
            view?.let {
                sidebarContainer.removeView(it)
            }
        }, SLIDE_ANIM_DELAY)
    }

    // Tracks whether a page is set, not the View's visibility; it turns false as soon as
    // closeCurrent starts, before the slide-out ends.
    fun isVisible(): Boolean {
        return current != null
    }

    // Each create method builds a fresh page on every call and configures it only when the data
    // that page needs is present.
    internal fun createAccountView(designInfo: DesignInfo?, font: Font?, advertising: Advertising?): ITGAccountView {
        val accountView = ITGAccountView(context)
        sessionInfo?.let {
            accountView.configure(it, designInfo, font, advertising, listener)
        }
        return accountView
    }

    internal fun createLeaderboardView(designInfo: DesignInfo?, font: Font?, advertising: Advertising?): ITGLeaderboardView {
        val leaderboardView = ITGLeaderboardView(context)
        sessionInfo?.let {
            leaderboardView.configure(it, designInfo, font, advertising)
        }
        return leaderboardView
    }

    internal fun createPredictionListView(designInfo: DesignInfo?, font: Font?, advertising: Advertising?): ITGPredictionListView {
        val predictionListView = ITGPredictionListView(context)
        predictionsInfo?.let {
            predictionListView.configure(
                    it,
                    sessionInfo,
                    designInfo,
                    font, advertising)
        }
        return predictionListView
    }

    // The shop page needs both sessionInfo and categoryId; it receives listener so product choices
    // reach didSelectShopProduct.
    internal fun createShopView(designInfo: DesignInfo?, font: Font?, advertising: Advertising?): ITGShopView {
        val accountView = ITGShopView(context)
        if (sessionInfo != null && categoryId != null) {
            accountView.configure(sessionInfo!!, categoryId!!, listener, designInfo, font, advertising)
        }
        return accountView
    }

    internal fun createChatView(designInfo: DesignInfo?, font: Font?, advertising: Advertising?): ITGChatView {
        val chatView = ITGChatView(context)
        if( sessionInfo != null && chatManager != null ){
            chatView.configure(sessionInfo!!, chatManager!!, designInfo, font, advertising)
        }
        return chatView
    }

    // Falls back to the sidebar itself when no page is open or the page does not implement
    // ITGSidebarPage.
    fun viewToFocus(): View {
        return (current as? ITGSidebarPage)?.viewToInitialFocus() ?: this
    }

    fun takeFocus() {
        (current as? ITGSidebarPage)?.takeFocus()
    }

    private fun showCloseBtnIfAvailable() {
        current?.findViewById<ImageButton>(R.id.ib_close_panel)?.visibility = View.VISIBLE
    }

    private fun hideCloseBtnIfAvailable() {
        current?.findViewById<ImageButton>(R.id.ib_close_panel)?.visibility = View.GONE
    }

    // Searches current, which display sets just before calling this, and does nothing when the
    // page's layout has no close button.
    private fun initCloseButton(group: ViewGroup) {
        current?.findViewById<ImageButton>(R.id.ib_close_panel)?.setOnClickListener {
            closeCurrent()
        }
    }
}
