/*
 * Displays interactive content such as polls, ratings, predictions, win notices and popups as a
 * layer over video, and acts as the listener for each of those child views. Network calls go
 * through serviceManager and stored values through preferences, while the views on screen are
 * tracked in currentInteraction, currentNotice and currentPopup. Updates coming from outside
 * refresh only the interaction already on screen. A prediction win is settled in order: credits
 * are added, wagers saved, the result marked finished, and then a notice is shown either in the
 * notice strip or as a full interaction. Analytics use the user's token, or the stored token if
 * there is no user.
 */
package com.valnolio.inthegametv

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.valnolio.inthegametv.interaction.AnalyticsInfo
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGNotice
import com.valnolio.inthegametv.interaction.ITGPollView
import com.valnolio.inthegametv.interaction.ITGProductView
import com.valnolio.inthegametv.interaction.ITGRatingView
import com.valnolio.inthegametv.interaction.ITGTriviaView
import com.valnolio.inthegametv.interaction.ITGUserAreaView
import com.valnolio.inthegametv.interaction.ITGWikiView
import com.valnolio.inthegametv.interaction.isTV
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.PredictionWin
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.User
import com.valnolio.inthegametv.network.WagerInfo
import com.valnolio.inthegametv.utils.SwipeListener
import com.valnolio.inthegametv.utils.asUri

/**
 * Listens for events from every child interaction, menu, sidebar and swipe source, so child views
 * report back to this one object.
 */
class ITGOverlayView : FrameLayout, ITGPollView.PollAnswerListener, ITGRatingView.RatingAnswerListener, ITGTriviaView.TriviaAnswerListener, ITGNotice.NoticeListener, ITGWikiView.WikiListener, ITGProductView.ProductViewListener, ITGCloseOptionsView.CloseOptionsListener, ITGUserAreaView.UserAreaViewListener, ITGMenu.MenuListener, SwipeListener, ITGSidebar.SidebarListener {
    /**
     * Callbacks to the host about focus, playback, closing and sidebar visibility. Each call is
     * made through the nullable listener field, so it does nothing when no listener is set.
     */
    interface ITGOverlayListener {
        fun overlayRequestedFocus(focusView: View)
        fun overlayReleasedFocus(popMessage: Boolean)
        fun overlayRequestedPause()
        fun overlayRequestedPlay()
        fun overlayClickedUserArea()
        fun overlayClosedByUser(type: CloseOption, timestamp: Long)
        fun overlayDidShowSidebar()
        fun overlayDidHideSidebar()
        fun overlayDidTapVideo()
    }

    /**
     * Each method returns a replacement view or null. Where a method is used, such as
     * customNoticeView, null falls back to the default view.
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

    private val serviceManager = ITGServiceManager()
    private val preferences: ITGPreferences
    private var broadcaster: String
    private var channelID: String
    private var userBroadcasterForeignID: String? = null
    private var user: User? = null
    private var channelInfo: StreamerInfo? = null
    private var designInfo: DesignInfo? = null
    private var polls = arrayListOf<Poll>()
    private var predictions = arrayListOf<Poll>()
    private var ratings = arrayListOf<Rating>()
    private var products = arrayListOf<Product>()
    /**
     * Keyed by prediction poll ID and channel ID joined with five underscores, for example
     * "p1_____c9".
     */
    private var predictionResults = mutableMapOf<String, PredictionResult>()
    /**
     * Keyed by poll ID alone. After every win is settled, the whole map is saved through
     * preferences.setWagers.
     */
    private var predictionWagers = mutableMapOf<String, WagerInfo>()
    /**
     * Raised only by prediction wins and passed to each notice so it can show the running balance.
     */
    private var totalCredits = 0.0
    private var currentInteraction: ViewGroup? = null
    private var currentNotice: ViewGroup? = null
    private var currentPopup: ViewGroup? = null
    /**
     * Holds the win notice data when notices are shown as interactions, because displayInteraction
     * takes only an ID, type and options.
     */
    private var noticeInfo: NoticeInfo? = null
    private var listener: ITGOverlayListener? = null
    private var layoutListener: ITGLayoutListener? = null
    private var animationType: ITGAnimationType

    private var showNotices = true
    private var showNoticeAsActivity = false
    private var totalAnswers = 0
    /**
     * Records the answer count at which the account popup last appeared, so one count cannot
     * trigger the popup twice.
     */
    private var lastPopupAnswerCount = 0
    private var hideInPortraitMode = false
    /**
     * Answer counts at which the account popup may appear.
     */
    private var infoPopupFrequencySequence: List<Int>
    /**
     * The last source, source ID and time are attached only to activity analytics events.
     */
    private var lastAnalyticsSource: String? = null
    private var lastAnalyticsSourceID: String? = null
    private var lastAnalyticsTime: Long? = null

    /**
     * Makes contentContainer focusable again after the user area closes, so focus can return to
     * the main content.
     */
    override fun closeUserAreaView(view: ITGUserAreaView, fromButton: Boolean) {
        closePopup(view, fromButton)
        findViewById<LinearLayout>(R.id.contentContainer).isFocusable = true
    }

    /**
     * The container fades out first, and fillAfter keeps it faded until closePopupAfterAnimation
     * runs once the animation's duration has passed.
     */
    fun closePopup(view: ViewGroup?, fromButton: Boolean) {
        if (view == null) return
        val popupAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_fast)
        popupAnimation.fillAfter = true
        findViewById<LinearLayout>(R.id.popupContainer).animation = popupAnimation
        findViewById<LinearLayout>(R.id.popupContainer).startAnimation(popupAnimation)
        Handler().postDelayed({
            closePopupAfterAnimation(view)
        }, popupAnimation.duration)
    }

    /**
     * Example: with a sequence of [3, 10], reaching 3 answers returns true and stores 3, and a
     * second call at 3 answers returns false. A null user counts as not updated.
     */
    fun shouldShowAccountPopup(): Boolean {
        if (user?.updated ?: false) {
            return false
        }
        if (totalAnswers != lastPopupAnswerCount && infoPopupFrequencySequence.contains(totalAnswers)) {
            lastPopupAnswerCount = totalAnswers
            return true
        }
        return false
    }


    //// ANALYTICS ////
    fun sendAnalyticsEventSimple(module: String) {
        // Sends a "view" event as a non-activity, so no source fields are attached.
        sendAnalyticsEvent(AnalyticsInfo(module, null), "view", false)
    }

    fun sendAnalyticsEvent(info: AnalyticsInfo, type: String, isActivity: Boolean = true) {
        // If there is neither a user token nor a stored token, no event is sent.
        val token = (user?.token ?: preferences.userToken) ?: return
        val source = if (isActivity) lastAnalyticsSource else null
        val sourceID = if (isActivity) lastAnalyticsSourceID else null
        val injTimestamp = if (isActivity) lastAnalyticsTime else null
        serviceManager.analytics(context, token, channelID, broadcaster, info.module, info.submodule, info.sponsor, type, source, sourceID, injTimestamp)
    }

    /**
     * Only the interaction on screen is refreshed, and the lists for other kinds are ignored. A
     * poll view is matched against polls first and then predictions, because both are shown in
     * ITGPollView.
     */
    internal fun updatedInfo(polls: List<Poll>?, ratings: List<Rating>?, predictions: List<Poll>?) {
        if (currentInteraction is ITGPollView) {
            val currentPoll = (currentInteraction as ITGPollView).poll
            val pollID = currentPoll?.id
            val updatedPoll = polls?.find { it.id == pollID }
            if (updatedPoll != null) {
                (currentInteraction as ITGPollView).updateInfo(updatedPoll)
                return
            }
            val updatedPrediction = predictions?.find { it.id == pollID }
            if (updatedPrediction != null) {
                (currentInteraction as ITGPollView).updateInfo(updatedPrediction)
                return
            }
        } else if (currentInteraction is ITGRatingView) {
            val ratingID = (currentInteraction as ITGRatingView).rating?.id
            val updatedRating = ratings?.find { it.id == ratingID }
            if (updatedRating != null) {
                (currentInteraction as ITGRatingView).updateInfo(updatedRating)
                return
            }
        }
    }

    /**
     * Marks the poll on screen as closed, but only if its ID matches.
     */
    internal fun didClose(pollID: String) {
        if (currentInteraction is ITGPollView) {
            val currentPoll = (currentInteraction as ITGPollView).poll
            if (currentPoll?.id == pollID) {
                (currentInteraction as ITGPollView).didClosePoll()
            }
        }
    }

    //// WIN NOTICES ////
    internal fun handlePredictionWin(winObj: PredictionWin) {
        Log.d("PREDICTION WIN", "handle result")
        // Processing stops without any effect if the poll ID, the known prediction, the channel ID
        // or the stored result is missing.
        val pollID = winObj.pollID ?: return
        val poll = predictions.find { it.id == pollID } ?: return
        // The `?: return` inside the template stops processing when channelInfo or its ID is null.
        val resultObjID = "${winObj.pollID}_____${channelInfo?.id ?: return}"
        val result = predictionResults[resultObjID] ?: return
        val userWon = result.answer == winObj.answer
        // An existing wager has its win flag changed in place. Otherwise a WagerInfo without wager
        // amounts is created, so only winObj.winAmount can be credited.
        val wagerInfo = predictionWagers[pollID]?.apply { win = userWon } ?: WagerInfo(pollID, null, null, userWon)
        if (userWon) {
            // Example: a wagerWin of 50 adds 50.0, while a missing wagerWin adds winObj.winAmount.
            totalCredits += (wagerInfo.wagerWin?.toDouble() ?: winObj.winAmount)
        }
        predictionWagers[pollID] = wagerInfo
        preferences.setWagers(predictionWagers)
        result.status = "finished"
        predictionResults[resultObjID] = result

        // Credits, wagers and the result are updated before this check, so they change even when
        // notices are turned off.
        if (!showNotices) return
        val noticeInfo = NoticeInfo(winObj, poll, userWon, result.answer, winObj.answer, wagerInfo.wager, wagerInfo.wagerWin)
        if (showNoticeAsActivity) {
            this.noticeInfo = noticeInfo
            displayInteraction("", "notice", InteractionOptions(10, false, true, false, null))
        } else {
            displayWinNotice(noticeInfo)
        }
    }

    /**
     * Shows at most one notice at a time, replacing the previous one, and after 10000 ms passes
     * this view to displayWinNoticeAfterDelay.
     */
    private fun displayWinNotice(info: NoticeInfo) {
        if (!showNotices) return
        if (hideInPortraitMode && isPortrait()) return
        Log.d(this::class.simpleName, "Showing Notice")
        if (currentNotice != null) findViewById<LinearLayout>(R.id.noticeContainer).removeView(currentNotice)
        val noticeView = layoutListener?.customNoticeView() ?: ITGNotice(context, false)
        noticeView.configure(info, totalCredits, designInfo)
        noticeView.setListener(this)
        findViewById<LinearLayout>(R.id.noticeContainer).addView(noticeView)
        val noticeAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in)
        noticeView.animation = noticeAnimation
        noticeView.startAnimation(noticeAnimation)
        currentNotice = noticeView
        Handler().postDelayed({ displayWinNoticeAfterDelay(noticeView) }, 10000)
    }

    /**
     * The notice is placed in the main container as the current interaction and slides in from the
     * bottom or the left depending on animationType.
     */
    private fun displayWinNoticeAsActivity(info: NoticeInfo) {
        Log.d(this::class.simpleName, "Showing Notice")
        val winView = layoutListener?.customNoticeView() ?: ITGNotice(context, false)
        winView.configure(info, totalCredits, designInfo)
        winView.setListener(this)
        findViewById<LinearLayout>(R.id.container).addView(winView)
        val animationID = if (animationType == ITGAnimationType.FROM_BOTTOM) R.anim.slide_up_in else R.anim.slide_left_in
        val animation = AnimationUtils.loadAnimation(context, animationID)
        winView.animation = animation
        winView.startAnimation(animation)
        currentInteraction = winView
        // Focus moves to the close button only when no popup is open, so an open popup keeps its
        // focus.
        if (currentPopup == null) {
            winView.findViewById<ImageButton>(R.id.closeButton).requestFocus()
            listener?.overlayRequestedFocus(winView.findViewById<ImageButton>(R.id.closeButton))
        }
    }

    //// CONTENT

    fun userAreaTap() {
        val productID = channelInfo?.mainProductId
        if (productID.isNullOrBlank()) return
        val product = channelInfo?.products?.find { it.id == productID } ?: return
        val foreignID = userBroadcasterForeignID

        if (context.isTV()) {
            displayUserAreaView(product, foreignID)
        } else {
            val url = product.url
            if (url.isNullOrBlank()) return
            // Example: with no foreign ID, "…?id=[[user.userBroadcasterForeignID]]" becomes
            // "…?id=null", and with "u7" it becomes "…?id=u7".
            val formattedURL = if (foreignID.isNullOrBlank()) {
                url.replace("[[user.userBroadcasterForeignID]]", "null")
            } else {
                url.replace("[[user.userBroadcasterForeignID]]", foreignID)
            }
            // Stops if asUri cannot turn the formatted text into a Uri.
            val uri = formattedURL.asUri() ?: return
            val browserIntent = Intent(Intent.ACTION_VIEW, uri)
            ContextCompat.startActivity(context, browserIntent, null)
        }
    }

}
