/*
 * A FrameLayout overlay that receives callbacks from poll, rating, trivia, notice, wiki, product,
 * close-option, user-area, menu, sidebar and swipe views through the interfaces it implements. It
 * tracks the shown interaction and popup in two nullable fields, plus an animating flag. The
 * private helpers run once a view has finished closing. They act on the overlay passed in rather
 * than on this instance, finding each container by id.
 */
package com.valnolio.inthegametv

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGNotEnoughPoints
import com.valnolio.inthegametv.interaction.ITGNotice
import com.valnolio.inthegametv.interaction.ITGPollView
import com.valnolio.inthegametv.interaction.ITGProductView
import com.valnolio.inthegametv.interaction.ITGRatingView
import com.valnolio.inthegametv.interaction.ITGTriviaView
import com.valnolio.inthegametv.interaction.ITGUserAreaView
import com.valnolio.inthegametv.interaction.ITGWikiView
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.utils.SwipeListener

class ITGOverlayView @JvmOverloads constructor(context: Context) : FrameLayout(context),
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
        ITGSidebar.SidebarListener{
    /**
     * Callbacks the overlay uses to ask its host for pause, play or focus changes and to report
     * user closes, sidebar changes and video taps.
     */
    interface ITGOverlayListener {
        fun overlayRequestedPause()
        fun overlayRequestedPlay()
        fun overlayRequestedFocus(focusView: View)
        fun overlayReleasedFocus(popMessage: Boolean)
        fun overlayClickedUserArea()
        fun overlayClosedByUser(type: CloseOption, timestamp: Long)
        fun overlayDidShowSidebar()
        fun overlayDidHideSidebar()
        fun overlayDidTapVideo()
    }

    /**
     * Lets the host supply its own interaction views; every method may return null.
     */
    interface ITGLayoutListener {
        fun customPollView(): ITGPollView?
        fun customRatingView(): ITGRatingView?
        fun customTriviaView(): ITGTriviaView?
        fun customNoticeView(): ITGNotice?
        fun customWikiView(): ITGWikiView?
        fun customProductView(): ITGProductView?
        fun customCloseOptionsView(): ITGCloseOptionsView?
    }

    companion object


    private var currentInteraction: ViewGroup? = null
    private var currentPopup: ViewGroup? = null
    /**
     * Cleared by closeInteractionDone once the closing interaction has been removed from the
     * container.
     */
    private var animating = false

    private fun showNotEnoughPointsClosed(overlay: ITGOverlayView, view: ITGNotEnoughPoints) {
        overlay.closeNotice(view as ViewGroup)
    }

    /**
     * Removes the finished interaction but leaves currentInteraction set, so closePopupDone may
     * still request focus on it.
     */
    private fun closeInteractionDone(overlay: ITGOverlayView, view: ViewGroup) {
        overlay.findViewById<LinearLayout>(R.id.container).removeView(view as View)
        overlay.animating = false
    }

    private fun closePopupDone(overlay: ITGOverlayView, view: ViewGroup) {
        overlay.findViewById<LinearLayout>(R.id.popupContainer).removeView(view as View)
        // Hiding the emptied popup container and clearing currentPopup together mark that no popup
        // is open.
        overlay.findViewById<LinearLayout>(R.id.popupContainer).visibility = View.GONE
        overlay.currentPopup = null
        // Give focus back to the interaction that was under the popup
        overlay.currentInteraction?.apply {
            requestFocus()
        }
    }

    /**
     * Like showNotEnoughPointsClosed, this only passes the view to closeNotice on the overlay.
     */
    private fun displayWinNoticeClosed(overlay: ITGOverlayView, view: ITGNotice) {
        overlay.closeNotice(view as ViewGroup)
    }

    /**
     * Only removes the notice; container visibility and every field stay unchanged.
     */
    private fun closeNoticeDone(overlay: ITGOverlayView, view: ViewGroup) {
        overlay.findViewById<LinearLayout>(R.id.noticeContainer).removeView(view as View)
    }


}
