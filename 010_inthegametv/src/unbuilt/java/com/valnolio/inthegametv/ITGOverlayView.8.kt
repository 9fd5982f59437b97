/*
 * Hosts the interactive layer drawn over a video player: it shows interaction, notice and popup
 * views in its containers, drives a menu and a sidebar, and reports user actions to an
 * ITGOverlayListener. It implements the listener interfaces of its child views, so their taps and
 * answers come back here. A PusherManager connection follows the view's window lifecycle: it is
 * opened on attach once channel info exists and closed on detach. The sidebar is fed the credit
 * total and a prediction list built from polls, results and wagers. Orientation changes decide
 * whether the content and feature containers are visible.
 */
package com.valnolio.inthegametv

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGInteraction
import com.valnolio.inthegametv.interaction.ITGNotice
import com.valnolio.inthegametv.interaction.ITGPollView
import com.valnolio.inthegametv.interaction.ITGProductView
import com.valnolio.inthegametv.interaction.ITGRatingView
import com.valnolio.inthegametv.interaction.ITGTriviaView
import com.valnolio.inthegametv.interaction.ITGUserAreaView
import com.valnolio.inthegametv.interaction.ITGWikiView
import com.valnolio.inthegametv.interaction.isTV
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGMenuItem
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.Conditional
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionDetails
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.WagerInfo
import com.valnolio.inthegametv.utils.SwipeListener

class ITGOverlayView(context: Context) :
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

    private lateinit var preferences: ITGPreferences

    private lateinit var broadcaster: String
    private lateinit var channelID: String
    private lateinit var environment: ITGEnvironment

    private var channelInfo: StreamerInfo? = null
    private var designInfo: DesignInfo? = null

    /**
     * Must be set before predictionsInfo is read while channelInfo is non-null, since the getter
     * iterates it without a check.
     */
    private lateinit var predictions: ArrayList<Poll>
    private lateinit var products: ArrayList<Product>

    /**
     * Condition lookups in validateConditions check this map first and fall back to triviaAnswers
     * only when the id is missing here.
     */
    private lateinit var pollAnswers: Map<String, String>
    private lateinit var triviaAnswers: Map<String, String>

    /**
     * Keyed by poll id and channel id joined by five underscores, not by poll id alone; see
     * predictionsInfo.
     */
    private lateinit var predictionResults: Map<String, PredictionResult>
    private lateinit var predictionWagers: Map<String, WagerInfo>

    private var totalCredits = 0.0

    private var currentInteraction: ViewGroup? = null
    private var currentNotice: ViewGroup? = null
    private var currentPopup: ViewGroup? = null

    private var listener: ITGOverlayListener? = null

    private var showNoticeAsActivity = false
    private var hideInPortraitMode = false

    /**
     * These three record where the last interaction was opened from; didSelectShopProduct sets
     * them to the menu source, the product id and the current time.
     */
    private var lastAnalyticsSource: String? = null
    private var lastAnalyticsSourceID: String? = null
    private var lastAnalyticsTime: Long? = null

    /**
     * Must be initialized before the view is detached, because onDetachedFromWindow calls close on
     * it unconditionally and a lateinit access would throw.
     */
    private lateinit var pusher: PusherManager

    interface ITGOverlayListener {
        fun overlayRequestedPause()

        fun overlayRequestedPlay()

        fun overlayRequestedFocus(focusView: View)

        fun overlayReleasedFocus(popMessage: Boolean)

        fun overlayClickedUserArea()

        fun overlayClosedByUser(
            type: CloseOption,
            timestamp: Long,
        )

        fun overlayDidShowSidebar()

        fun overlayDidHideSidebar()

        fun overlayDidTapVideo()
    }

    @Suppress("UNUSED_PARAMETER")
    override fun noticeCloseTap(
        view: ViewGroup,
        fromButton: Boolean,
    ) {
        // When notices are shown as activities they are closed through the interaction path
        // instead of being slid out of the notice container.
        if (showNoticeAsActivity) {
            closeInteraction(view)
        } else {
            closeNotice(view)
        }
    }

    fun displayUserAreaView(
        product: Product,
        foreignID: String?,
    ) {
        val userAreaView = ITGUserAreaView(context)
        val phone = preferences.phone
        userAreaView.configure(product, foreignID, phone)
        userAreaView.listener = this
        // The popup fills popupContainer, is faded in and becomes currentPopup; focus is moved
        // into it and contentContainer stops being focusable so it cannot take focus while the
        // popup is open.
        findViewById<LinearLayout>(R.id.popupContainer).addView(userAreaView)
        findViewById<LinearLayout>(R.id.popupContainer).visibility = View.VISIBLE
        val anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast)
        findViewById<LinearLayout>(R.id.popupContainer).animation = anim
        findViewById<LinearLayout>(R.id.popupContainer).startAnimation(anim)
        currentPopup = userAreaView
        val l = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        userAreaView.layoutParams = l
        userAreaView.startFocus()
        findViewById<LinearLayout>(R.id.contentContainer).isFocusable = false
    }

    private fun closeNotice(view: ViewGroup) {
        // currentNotice is cleared only when it is the view being closed, so closing an older
        // notice keeps the newer one tracked.
        if (currentNotice == view) {
            currentNotice = null
        }
        // Views that are not children of noticeContainer are left alone; only the bookkeeping
        // above applies to them.
        if (view.parent != findViewById<LinearLayout>(R.id.noticeContainer)) {
            return
        }
        val animID = R.anim.slide_right_out
        val slideOut = AnimationUtils.loadAnimation(context, animID)
        // fillAfter keeps the view in its slid-out position until the delayed removal runs, so it
        // does not flash back in.
        slideOut.fillAfter = true
        view.animation = slideOut
        view.startAnimation(slideOut)
        // Removal waits for the animation duration; the container is hidden only once its last
        // notice has gone.
        Handler().postDelayed(
            {
                findViewById<LinearLayout>(R.id.noticeContainer).removeView(view)
                val isEmpty = findViewById<LinearLayout>(R.id.noticeContainer).childCount == 0
                if (isEmpty) {
                    findViewById<LinearLayout>(R.id.noticeContainer).visibility = View.INVISIBLE
                }
            },
            slideOut.duration,
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pusher.close()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Without channel info there is nothing to connect to, so reattaching before configuration
        // does not start the connection.
        if (channelInfo != null) {
            initPusherIfNeeded()
        }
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
     * The sidebar's 192 dp is excluded from the tap area only while it is visible; for a
     * 1920-pixel-wide overlay where that converts to 384 pixels, taps count in the left 1536
     * pixels.
     */
    override fun getTapAreaWidth(): Int = this.width - if (this.isSidebarVisible()) convertDpToPixel(context, 192) else 0

    /**
     * The bottom 80 dp, converted to pixels, is always excluded from the tap area.
     */
    override fun getTapAreaHeight(): Int = this.height - convertDpToPixel(context, 80)

    override fun didSelectMenuItem(item: ITGMenuItem) {
        // Read before display, which can make the sidebar visible; the listener is told only when
        // the sidebar goes from hidden to shown, not when switching items.
        val openedSidebar = !isSidebarVisible()
        findViewById<ITGSidebar>(R.id.sidebar).sessionInfo?.totalCredits = totalCredits
        findViewById<ITGSidebar>(R.id.sidebar).predictionsInfo = predictionsInfo
        findViewById<ITGSidebar>(R.id.sidebar).display(item, designInfo)
        if (openedSidebar) {
            listener?.overlayDidShowSidebar()
        }
    }

    fun showMenu() {
        findViewById<ImageButton>(R.id.openMenuButton)?.setImageResource(R.drawable.ic_close_menu)
        findViewById<ITGMenu>(R.id.menu).show()
    }

    fun hideMenu() {
        findViewById<ImageButton>(R.id.openMenuButton)?.setImageResource(R.drawable.ic_open_menu)
        findViewById<ITGMenu>(R.id.menu).hide()
        // Closing the menu returns focus to the current interaction, but only if it is an
        // ITGInteraction.
        if (currentInteraction != null) {
            (currentInteraction as? ITGInteraction)?.startFocus()
        }
    }

    fun isMenuVisible(): Boolean = findViewById<ITGMenu>(R.id.menu).isVisible()

    fun isSidebarVisible(): Boolean = findViewById<ITGSidebar>(R.id.sidebar).isVisible()

    fun closeSidebar() {
        findViewById<ITGSidebar>(R.id.sidebar).closeCurrent()
        listener?.overlayDidHideSidebar()
    }

    /**
     * A TV is never treated as portrait; otherwise the given configuration is used, or the current
     * one when none is passed.
     */
    private fun isPortrait(config: Configuration? = null) = if (context.isTV()) false else (config ?: resources.configuration).orientation == Configuration.ORIENTATION_PORTRAIT

    private val predictionsInfo: List<PredictionDetails>?
        get() {
            // Null means no channel yet; after that the result is a list, possibly empty.
            if (channelInfo == null) return null
            val list = ArrayList<PredictionDetails>()
            predictions.forEach { poll ->
                val wagers = predictionWagers[poll.id]
                // results are keyed by poll id and channel id
                val resultID = "${poll.id}_____${channelInfo!!.id}"
                val result = predictionResults[resultID]
                val details =
                    if (result == null) {
                        null
                    } else {
                        PredictionDetails(poll, result, wagers?.wager, wagers?.wagerWin, wagers?.win)
                    }
                details?.let { list.add(it) }
            }
            return list
        }

    private fun validateConditions(conditional: Conditional?): Boolean {
        Log.d(this.javaClass.simpleName, "validateConditions $conditional answers $pollAnswers $triviaAnswers")
        // A null conditional or null condition list passes, and so does an empty list. For
        // conditions q1=A and q2=B, the check passes only if q1 resolves to A and q2 to B; a
        // missing answer is null and fails.
        return conditional?.conditions?.all {
            val answer = pollAnswers[it.id] ?: triviaAnswers[it.id]
            answer == it.answer
        } ?: true
    }

    override fun didSelectShopProduct(product: Product) {
        // Products without an id are ignored entirely, with no analytics recorded and nothing
        // displayed.
        val pId = product.id ?: return
        // The incoming product replaces the stored one with the same id, or is appended when no id
        // matches, so the list holds one entry per id.
        val position = products.indexOfFirst { item -> item.id == pId }
        if (position >= 0) {
            if (position < products.size) {
                products[position] = product
            } else {
                products.add(product)
            }
        } else {
            products.add(product)
        }
        lastAnalyticsSource = "menu"
        lastAnalyticsSourceID = product.id
        lastAnalyticsTime = System.currentTimeMillis()
        val interactionOptions = InteractionOptions(60, false, true, false, null)
        displayInteraction(pId, "product", interactionOptions)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        configureOrientation(newConfig)
        // On phones and tablets the menu is cleared and rebuilt by loadMenu after a rotation; on
        // TV it is kept.
        if (!context.isTV()) {
            findViewById<ITGMenu>(R.id.menu).clear()
            loadMenu()
        }
    }

    fun showInPortrait(enabled: Boolean) {
        // The flag is stored inverted and applied immediately to the current orientation.
        hideInPortraitMode = !enabled
        configureOrientation()
    }

    private fun startPusher() {
        Log.d(this.javaClass.simpleName, "startPusher")
        // The listener is attached before connect so events arriving right after connection have a
        // handler.
        pusher.setContext(context)
        setupPusherListener()
        pusher.connect(channelID, broadcaster, environment)
    }

    fun configureOrientation(config: Configuration? = null) {
        // Both containers are hidden only in portrait with hiding enabled; every other case makes
        // them visible again, undoing an earlier hide.
        if (isPortrait(config) && hideInPortraitMode) {
            findViewById<LinearLayout>(R.id.contentContainer).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.featuresContainer).visibility = View.INVISIBLE
        } else {
            findViewById<LinearLayout>(R.id.contentContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.featuresContainer).visibility = View.VISIBLE
        }
    }
}
