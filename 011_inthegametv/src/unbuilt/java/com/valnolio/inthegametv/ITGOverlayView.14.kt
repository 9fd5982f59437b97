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
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGMenuItem
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.menu.ITGSidebarPage
import com.valnolio.inthegametv.menu.Module
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.utils.SwipeListener
import kotlin.math.roundToInt

class ITGOverlayView(context: Context) : FrameLayout(context),
    ITGNotice.NoticeListener,
    ITGWikiView.WikiListener,
    ITGProductView.ProductViewListener,
    ITGCloseOptionsView.CloseOptionsListener,
    ITGUserAreaView.UserAreaViewListener,
    ITGMenu.MenuListener,
    ITGPollView.PollAnswerListener,
    ITGRatingView.RatingAnswerListener,
    ITGTriviaView.TriviaAnswerListener,
    SwipeListener,
    ITGPersonalAreaView.PersonalAreaViewListener,
    ITGSidebar.SidebarListener,
    ITGNoticeWiki.NoticeWikiListener {

    private var currentInteraction: ViewGroup? = null
    private var currentPopup: ViewGroup? = null
    private var listener: ITGOverlayListener? = null
    private var videoMarginTop = 0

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

    private fun resizeSidebar() {
        val isPortrait = isPortrait()
        Log.d(javaClass.simpleName, "resizeSidebar ${isSidebarVisible()} $currentInteraction is portrait $isPortrait")
        // In landscape the sidebar is resized only while visible; in portrait it is sized whether
        // or not it is shown.
        if (isSidebarVisible() && !isPortrait) {
            findViewById<LinearLayout>(R.id.sidebarContainer).apply {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                // Reassigning layoutParams makes the view request a new layout, so the changed
                // height takes effect.
                layoutParams = layoutParams
            }
            // Zero when there is no interaction or it is not an ITGInteraction, so the sidebar
            // then reaches the bottom edge.
            val marginBottom =
                if (currentInteraction is ITGInteraction) {
                    (currentInteraction as ITGInteraction).marginBottomForSidebar()
                } else 0
            Log.d(javaClass.simpleName, "resizeSidebar margin bottom $marginBottom")
            findViewById<LinearLayout>(R.id.sidebarContainer).apply {
                val params = layoutParams as MarginLayoutParams
                params.bottomMargin = marginBottom
                layoutParams = layoutParams
            }
            // Resize again later while the promotion is not shown yet
            if (currentInteraction is ITGInteraction &&
                (currentInteraction as ITGInteraction).promotionView != null &&
                false == (currentInteraction as ITGInteraction).promotionView!!.isPromotionShown()
            ) {
                // Repeats every 800 ms until the promotion reports it is shown, then the bottom
                // margin is final.
                postDelayed({
                    resizeSidebar()
                }, 800)
            }
        } else if (isPortrait) {
            listener?.overlayRequestedPortraitTopGap()
            // The portrait height comes from videoMarginTop, not from the value returned by the
            // listener call above.
            val marginTop = videoMarginTop
            findViewById<LinearLayout>(R.id.sidebarContainer).apply {
                // A gap at or below the minimum portrait height falls back to the common height; a
                // larger gap becomes the sidebar height.
                layoutParams.height = if (marginTop <= getSidebarMinPortraitHeight()) {
                    getSidebarCommonPortraitHeight()
                } else marginTop
                layoutParams = layoutParams
            }
        }
    }

    enum class Panel {
        MENU,
        SIDEBAR,
        EXTRA_INFO,
        OVERLAY,
        NONE
    }

    companion object {
        /**
         * A null context yields 0. Example: 16 dp at density 2.0 gives 32 px; 5 dp at density 1.5
         * is 7.5 and rounds to 8.
         */
        internal fun Context?.convertDpToPixel(dp: Int): Int {
            return this?.let {
                val density = it.applicationContext.resources.displayMetrics.density
                (dp * density).roundToInt()
            } ?: 0
        }
    }


    private fun closePopup(popup: ViewGroup?) {
        findViewById<LinearLayout>(R.id.popupContainer).removeView(popup)
        findViewById<LinearLayout>(R.id.popupContainer).visibility = GONE
        currentPopup = null
        // Focus returns to the shop page while SHOP is open, otherwise to the current interaction
        // if there is one.
        if (currentSidebarPage() == ITGMenuItem.SHOP) {
            val currentController = findViewById<ITGSidebar>(R.id.sidebar).current
            if (currentController is ITGSidebarPage) {
                currentController.takeFocus()
            }
        } else if (null != currentInteraction) {
            currentInteraction?.requestFocus()
        }
    }


    private fun closeNotice(notice: ViewGroup) {
        findViewById<LinearLayout>(R.id.noticeContainer).removeView(notice)
    }

    private fun configureOrientation() {
        interactionAdjustVideoSize()
    }


    /**
     * A null module leaves the sidebar page unchanged, but the sidebar is still resized.
     */
    fun replaceSidebarIfNeeded(currentModule: Module?) {
        if (null != currentModule) {
            displaySidebarModuleDirectly(currentModule)
        }
        resizeSidebar()
    }
}
