package com.valnolio.inthegametv

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGFocusableView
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
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.Trivia
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.SwipeListener
import kotlin.math.roundToInt

/**
 * Overlay drawn over the video. It shows one interaction at a time in the R.id.container layout
 * and decides whether the interaction, popup, sidebar or menu holds focus.
 */
class ITGOverlayView(context: Context):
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
        fun overlayClosedByUser(type: CloseOption,
                                timestamp: Long)
        fun overlayDidShowSidebar()
        fun overlayDidHideSidebar()
        fun overlayDidTapVideo()
        fun overlayRequestedVideoTime()
        fun overlayRequestedPortraitTopGap(): Int
    }

    /**
     * Each method may return null, and the overlay then builds its own default view of that type.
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

    internal
    val preferences = ITGPreferences()
    internal var environment = ITGEnvironment()
    private var designInfo: DesignInfo? = null
    private var font: Font? = null
    /**
     * Earlier answers are keyed by id, so a poll shown again opens with its stored answer, or with
     * null if none was given.
     */
    private var pollAnswers: Map<String, String> = mapOf()
    private var ratingAnswers: Map<String, String> = mapOf()
    internal var currentInteraction: ViewGroup? = null
    internal var currentPopup: ViewGroup? = null

    private var animationType = ITGAnimationType.FROM_BOTTOM
    private var listener: ITGOverlayListener? = null
    private var layoutListener: ITGLayoutListener? = null

    private var showUserAreaButton: Boolean = false
    /**
     * KIDOODLE is the default design, and it never shows close options.
     */
    private var designType: DesignType = DesignType.KIDOODLE
    internal var timerSlices: List<Bitmap> = listOf()

    private fun displayPoll(poll: Poll, time: Int) {
        try {
            Log.d(this::class.simpleName, "Showing POLL ${poll.name} $time")
            // A poll that was never answered gets a null answer here.
            val answer = pollAnswers[poll.id]
            val pollView = layoutListener?.customPollView() ?: ITGPollView(context, false, designType)
            pollView.configure(poll, answer, time, currentPointsInfo, environment, designInfo, font, timerSlices)
            pollView.setListener(this)
            setupExtraInfoArea(pollView)
            showInteractionView(pollView, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupExtraInfoArea(view: View) {
        // Every interaction layout must contain userAreaButton, because this lookup is not
        // null-safe like the ones below. A click does nothing until points info exists. When it
        // does, restart() runs before the listener is told.
        view.findViewById<Button>(R.id.userAreaButton).setOnClickListener {
            currentPointsInfo?.let {
                restart()
                listener?.overlayClickedUserArea()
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
        else if (isMenuEnabled()) {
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
        // Only configure is guarded here. If it fails, the rating view is still added and shown.
        try {
            ratingView.configure(rating, answer, time, currentPointsInfo, environment, designInfo, font, timerSlices)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ratingView.setListener(this)
        setupExtraInfoArea(ratingView)
        showInteractionView(ratingView, true)
    }

    internal fun displayTrivia(trivia: Trivia, time: Int) {
        try {
            Log.d(this::class.simpleName, "Showing TRIVIA ${trivia.question.question}")
            val triviaView = layoutListener?.customTriviaView() ?: ITGTriviaView(context, false, designType)
            triviaView.configure(trivia, time, currentPointsInfo, environment, designInfo, font, timerSlices)
            triviaView.setListener(this)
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
        wikiView.setListener(this)
        setupExtraInfoArea(wikiView)
        showInteractionView(wikiView, true)
    }

    private fun displayProduct(product: Product, time: Int) {
        Log.d(this::class.simpleName, "Showing PRODUCT ${product.name}")
        val productView = layoutListener?.customProductView() ?: ITGProductView(context, false)
        val phone = preferences.phone
        // The last argument is true only while no popup is open.
        productView.configure(product, phone, time, currentPointsInfo, environment.resourceBaseURL, designInfo, font, currentPopup == null)
        productView.setListener(this)
        setupExtraInfoArea(productView)
        showInteractionView(productView, true)
    }

    internal fun displayCloseOptions() {
        // Close options are never shown in the KIDOODLE design, and they send no analytics.
        if (designType == DesignType.KIDOODLE) return
        Log.d(this::class.simpleName, "Showing CLOSE OPTIONS")
        val closeOptions = layoutListener?.customCloseOptionsView() ?: ITGCloseOptionsView(context, false)
        closeOptions.configure(environment.resourceBaseURL, designInfo, font)
        closeOptions.setListener(this)
        showInteractionView(closeOptions, false)
    }

    private fun showInteractionView(view: ViewGroup, sendAnalytics: Boolean) {
        // A view that does not implement ITGInteraction, including a custom one, is dropped
        // without being shown.
        if (view !is ITGInteraction) return
        findViewById<LinearLayout>(R.id.container).addView(view)
        val animation = if (animationType == ITGAnimationType.FROM_BOTTOM)
                            AnimationUtils.loadAnimation(context, R.anim.slide_up_in)
                        else
                            AnimationUtils.loadAnimation(context, R.anim.slide_left_in)
        view.animation = animation
        view.startAnimation(animation)
        // This must be set before the focus checks and the sidebar resize that follow, since they
        // read currentInteraction.
        currentInteraction = view
        interactionGetFocusIfNeeded(view)
        interactionAdjustVideoSize()
        if (sendAnalytics) {
            // Every caller that asks for analytics must pass a view with analyticsInfo set, or
            // this throws.
            val analyticsInfo = view.analyticsInfo!!
            sendAnalyticsEvent(analyticsInfo, "view")
        }
        resizeSidebar()
    }

    /**
     * Each of the focus helpers below acts only when no other layer (interaction, popup, sidebar,
     * menu) is open. The layer that is left alone owns focus.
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

    /**
     * Only the interaction release passes shouldShowAccountPopup(). Every other layer passes
     * false.
     */
    private fun interactionReleaseFocusIfNeeded() {
        if (currentPopup == null && !isSidebarVisible && !isMenuVisible) {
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

    private fun interactionAdjustVideoSize() {
        // Only landscape gets past this check, so dp is 86 here. At density 2.0 that is 172 px.
        if (isPortrait()) return
        val dp = if (isTV(context)) 86 else if (isPortrait()) 64 else 86
        val height = context.convertDpToPixel(dp).toFloat()
        listener?.overlayResizeVideoHeight(height)
    }

    private fun interactionResetVideoHeight() {
        listener?.overlayResetVideoHeight()
    }

    companion object {
        /**
         * A null context gives 0. The result is rounded, so 86 dp at density 2.625 is 225.75,
         * which becomes 226 px.
         */
        internal fun Context?.convertDpToPixel(dp: Int): Int {
            if (this == null) return 0
            return (dp * applicationContext.resources.displayMetrics.density).roundToInt()
        }
    }
}
