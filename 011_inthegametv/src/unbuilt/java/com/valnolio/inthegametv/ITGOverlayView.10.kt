package com.valnolio.inthegametv

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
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
import com.valnolio.inthegametv.interaction.isTV
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGMenuItem
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.Advertising
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.utils.SwipeListener
import com.valnolio.inthegametv.utils.asUri
import kotlin.math.roundToInt

class ITGOverlayView(context: Context?) : FrameLayout(context), ITGPollView.PollAnswerListener,
    ITGRatingView.RatingAnswerListener, ITGTriviaView.TriviaAnswerListener, ITGNotice.NoticeListener,
    ITGWikiView.WikiListener, ITGProductView.ProductViewListener, ITGCloseOptionsView.CloseOptionsListener,
    ITGUserAreaView.UserAreaViewListener, ITGMenu.MenuListener,
    SwipeListener, ITGPersonalAreaView.PersonalAreaViewListener, ITGSidebar.SidebarListener,
    ITGNoticeWiki.NoticeWikiListener {

    companion object {
        internal fun Context?.convertDpToPixel(
            dp: Int
        ): Int {
            // Without a context there are no display metrics, so every dp value converts to 0 px.
            if (this == null) return 0

            val metrics = applicationContext.resources.displayMetrics

            // Rounds to the nearest pixel. For example, 192 dp at density 2.0 gives 384 px, and 80
            // dp at density 2.75 gives 220 px.
            return (dp * metrics.density).roundToInt()
        }
    }

    internal val preferences = ITGPreferences()
    private var userBroadcasterForeignID: String? = null

    internal lateinit var environment: ITGEnvironment
    internal var channelInfo: StreamerInfo? = null
    private var designInfo: DesignInfo? = null
    private var font: Font? = null
    private lateinit var products: ArrayList<Product>
    private var totalCredits: Double = 0.0

    internal var currentInteraction: ViewGroup? = null
    private var currentNotice: ViewGroup? = null
    internal var currentPopup: ViewGroup? = null

    private var listener: ITGOverlayListener? = null
    private var layoutListener: ITGLayoutListener? = null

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

    private lateinit var animationType: ITGAnimationType
    private var showNoticeAsActivity: Boolean = false
    private var blockSidebar: Boolean = false
    private var customUserAreaAction: Boolean = false
    private var didNoticePauseVideo: Boolean = false

    private fun displayWinNoticeAsActivity(
        info: NoticeInfo,
    ) {
        Log.d(this::class.simpleName, "Showing Notice $designInfo")

        // A layout listener may supply its own notice view; otherwise the default ITGNotice is
        // used.
        val view = layoutListener?.customNoticeView() ?: ITGNotice(context, false)
        view.configure(
            info,
            designInfo,
            font,
            environment.resourceBaseURL,
        )
        view.setListener(this)

        findViewById<LinearLayout>(R.id.container).addView(view)

        // FROM_BOTTOM slides up; every other animation type slides in from the side.
        val animationID = when (animationType) {
            ITGAnimationType.FROM_BOTTOM -> R.anim.slide_up_in
            else -> R.anim.slide_left_in
        }
        val animation = AnimationUtils.loadAnimation(context, animationID)
        view.animation = animation
        view.startAnimation(animation)

        currentInteraction = view
        interactionGetFocusIfNeeded(view)
        interactionAdjustVideoSize()
    }

    override fun showUserAreaPopup() {
        userAreaTap()
    }

    fun userAreaTap() {
        if (customUserAreaAction) {
            listener?.overlayClickedUserArea()
            return
        }

        val productID = channelInfo?.mainProductId ?: return
        // A blank main product ID is treated as having no user area.
        if (productID.isBlank()) return

        val product = channelInfo?.products?.find { it.id == productID } ?: return
        val foreignID = userBroadcasterForeignID

        if (context.isTV()) {
            displayUserAreaView(product, foreignID)
            return
        }

        // A product URL is required only for the browser path; the TV path above opens the in-app
        // view without one.
        if (product.url.isNullOrBlank()) return

        val url = if (foreignID.isNullOrBlank()) {
            // With no foreign ID, the placeholder becomes the literal text "null" rather than
            // being left in the URL.
            product.url.replace("[[user.userBroadcasterForeignID]]", "null")
        } else {
            product.url.replace("[[user.userBroadcasterForeignID]]", foreignID)
        }

        // If the URL does not parse to a Uri, the tap does nothing.
        val uri = url.asUri() ?: return
        val browserIntent = Intent(Intent.ACTION_VIEW, uri)

        ContextCompat.startActivity(context, browserIntent, null)
    }

    fun displayUserAreaView(product: Product, foreignID: String?) {
        val userAreaView = ITGUserAreaView(context)
        val phone = preferences.phone

        userAreaView.configure(
            product,
            foreignID,
            phone,
            designInfo,
            environment,
            font
        )

        userAreaView.setListener(this)
        findViewById<LinearLayout>(R.id.popupContainer).addView(userAreaView)
        findViewById<LinearLayout>(R.id.popupContainer).visibility = View.VISIBLE

        val animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast)
        findViewById<LinearLayout>(R.id.popupContainer).animation = animation

        findViewById<LinearLayout>(R.id.popupContainer).startAnimation(animation)

        currentPopup = userAreaView

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        userAreaView.layoutParams = params

        userAreaView.startFocus()
        popupRequestFocusIfNeeded(userAreaView)

        // The content container stops taking focus while the popup is shown.
        findViewById<FrameLayout>(R.id.contentContainer).isFocusable = false
    }

    private fun displayPersonalAreaView(product: Product) {
        val personalAreaView = ITGPersonalAreaView(context)
        val phone = preferences.phone
        // A stored country code wins over the channel's default SMS country code.
        val countryCode = preferences.countryCode ?: channelInfo?.countryCodeToSendSMS
        val countryList = channelInfo?.countryList ?: emptyList()

        personalAreaView.configure(
            product,
            designInfo,
            countryList,
            countryCode,
            phone,
            environment,
            font
        )

        personalAreaView.setListener(this)
        findViewById<LinearLayout>(R.id.popupContainer).addView(personalAreaView)
        findViewById<LinearLayout>(R.id.popupContainer).visibility = View.VISIBLE

        val animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast)
        findViewById<LinearLayout>(R.id.popupContainer).animation = animation

        findViewById<LinearLayout>(R.id.popupContainer).startAnimation(animation)

        currentPopup = personalAreaView

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        personalAreaView.layoutParams = params

        personalAreaView.startFocus()
        popupRequestFocusIfNeeded(personalAreaView)

        findViewById<FrameLayout>(R.id.contentContainer).isFocusable = false
    }

    private fun closeNotice(view: ViewGroup) {
        if (view is ITGNotice) {
            view.setListener(null)
        } else if (view is ITGNoticeWiki) {
            view.setListener(null)
        }

        if (currentNotice == view) currentNotice = null

        // The listener and currentNotice are already cleared at this point. A view outside the
        // notice container stops here, so playback is not resumed and no slide-out runs.
        if (view.parent != findViewById<LinearLayout>(R.id.noticeContainer)) return

        // The flag is reset so that only the close of the notice that paused the video resumes it,
        // and only once.
        if (didNoticePauseVideo) {
            listener?.overlayRequestedPlay()
            didNoticePauseVideo = false
        }

        val animationID = R.anim.slide_right_out
        val animation = AnimationUtils.loadAnimation(context, animationID)
        // fillAfter keeps the notice at its slid-out position until the delayed removal below.
        // Without it, the notice would snap back for a frame.
        animation.fillAfter = true
        view.animation = animation

        view.startAnimation(animation)

        // remove the notice once the slide-out animation has finished
        Handler(Looper.getMainLooper()).postDelayed(
            { findViewById<LinearLayout>(R.id.noticeContainer).removeView(view) },
            animation.duration
        )
    }

    override fun noticeCloseTap(view: ViewGroup, fromButton: Boolean) {
        // A notice shown as an activity sits in the interaction container, so it must close as an
        // interaction, not through the notice container.
        if (showNoticeAsActivity) {
            closeInteraction(view)
        } else {
            closeNotice(view)
        }
    }

    override fun noticeWikiCloseTap(view: ViewGroup, fromButton: Boolean) {
        closeNotice(view)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        pusher.close()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The pusher is started on attach only once channel info is known.
        if (channelInfo != null) {
            initPusherIfNeeded()
        }
    }

    private lateinit var pusher: PusherManager

    private fun isPortrait(config: Configuration? = null): Boolean {
        // A TV is always treated as landscape, whatever the configuration says.
        if (context.isTV()) return false

        // A passed configuration takes precedence over the current resources configuration.
        @Suppress("NAME_SHADOWING") val config = config ?: resources.configuration

        return config.orientation == Configuration.ORIENTATION_PORTRAIT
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

    override fun getTapAreaWidth(): Int {
        // Taps over the 192 dp sidebar are excluded from the video tap area.
        return width - if (isSidebarVisible()) {
            context.convertDpToPixel(192)
        } else 0
    }

    /**
     * The bottom 80 dp is always excluded from the tap area.
     */
    override fun getTapAreaHeight() = height - context.convertDpToPixel(80)

    override fun didSelectMenuItem(item: ITGMenuItem) {
        // While the sidebar is blocked, menu selections are ignored entirely, including analytics.
        if (blockSidebar) return

        // This is read before display() so the open callbacks fire only when the sidebar was
        // hidden before this selection.
        val shouldOpenSidebar = !isSidebarVisible()

        val sessionInfo = findViewById<ITGSidebar>(R.id.sidebar).sessionInfo

        // Credits are copied into the sidebar session before display() so the shown total is
        // current. This is skipped when there is no session.
        sessionInfo?.totalCredits = totalCredits
        findViewById<ITGSidebar>(R.id.sidebar).setPredictionsInfo(getPredictionsInfo())

        findViewById<ITGSidebar>(R.id.sidebar)
            .display(
                item,
                designInfo,
                font,
                findAdvertising(item)
            )

        resizeSidebar()
        sendAnalyticsEventSimple(item.moduleName)

        if (shouldOpenSidebar) {
            listener?.overlayDidShowSidebar()
            // The video shrinks by the same 192 dp that getTapAreaWidth() removes while the
            // sidebar is visible.
            listener?.overlayResizeVideoWidth(context.convertDpToPixel(192).toFloat())

            // focus the sidebar itself when it has no current view
            (findViewById<ITGSidebar>(R.id.sidebar).current ?: findViewById<ITGSidebar>(R.id.sidebar))
                .let { sidebarRequestFocusIfNeeded(it) }
        }
    }

    private fun findAdvertising(menuItem: ITGMenuItem): Advertising? {
        // Picks one ad at random among those listing this menu item's key. Returns null when none
        // match or there is no channel info.
        return channelInfo?.advertising?.filter { ad ->
            ad.items.any { adItem -> adItem == menuItem.itemKey }
        }?.randomOrNull()
    }

    fun showMenu() {
        findViewById<ImageButton>(R.id.openMenuButton)?.setImageResource(R.drawable.ic_close_menu)
        findViewById<ITGMenu>(R.id.menu).show()
        menuRequestFocusIfNeeded()
    }
}
