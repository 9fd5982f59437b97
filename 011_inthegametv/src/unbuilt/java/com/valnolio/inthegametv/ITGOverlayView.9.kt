package com.valnolio.inthegametv

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.valnolio.inthegametv.interaction.AnalyticsInfo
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
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.PredictionWin
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.User
import com.valnolio.inthegametv.network.WagerInfo
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.SwipeListener

class ITGOverlayView : FrameLayout, ITGPollView.PollAnswerListener, ITGRatingView.RatingAnswerListener,
    ITGTriviaView.TriviaAnswerListener, ITGNotice.NoticeListener, ITGWikiView.WikiListener,
    ITGProductView.ProductViewListener, ITGCloseOptionsView.CloseOptionsListener, ITGUserAreaView.UserAreaViewListener,
    ITGMenu.MenuListener, SwipeListener, ITGPersonalAreaView.PersonalAreaViewListener, ITGSidebar.SidebarListener,
    ITGNoticeWiki.NoticeWikiListener {
    private val serviceManager = ITGServiceManager()
    internal lateinit var preferences: ITGPreferences
    private lateinit var broadcaster: String
    private lateinit var channelID: String
    internal lateinit var environment: ITGEnvironment

    private var user: User? = null
    internal var channelInfo: StreamerInfo? = null
    private var designInfo: DesignInfo? = null
    private var font: Font? = null
    private lateinit var polls: ArrayList<Poll>
    private lateinit var predictions: ArrayList<Poll>
    private lateinit var ratings: ArrayList<Rating>
    private lateinit var predictionResults: MutableMap<String, PredictionResult>
    private lateinit var predictionWagers: MutableMap<String, WagerInfo>
    /**
     * Running total; it grows by the win amount each time a prediction is won.
     */
    private var totalCredits = 0.0

    internal var currentInteraction: ViewGroup? = null
    private var currentNotice: ViewGroup? = null
    /**
     * Set only when a clock notice pauses the video, and cleared when its auto-close resumes
     * playback.
     */
    private var lastPausedClockID: String? = null
    private var noticeInfo: NoticeInfo? = null

    private var listener: ITGOverlayListener? = null

    private var layoutListener: ITGLayoutListener? = null


    private lateinit var infoPopupFrequencySequence:List<Int>
    private var showNoticeAsActivity = false
    private var blockNotifications = false
    private var didNoticePauseVideo = false
    private var hideInPortraitMode = false

    private var totalAnswers = 0
    private var lastPopupAnswerCount = 0

    internal var lastAnalyticsSource:String? = null
    internal var lastAnalyticsSourceID:String? = null
    internal var lastAnalyticsTime: Long? = null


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

    /**
     * A null return from any method falls back to the built-in view.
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


    /**
     * Clears any pending auto-close first, so an earlier notice's timer cannot close the notice
     * that replaces it. autoCloseTime is in seconds: 10 schedules the close at 10000 ms. A value
     * of zero or less leaves the notice open until closed some other way.
     */
    private fun handleNoticeShown(pause: Boolean, autoCloseTime: Long, id: String?, isClock: Boolean = false) {
        Log.d(this.javaClass.simpleName, "handleNotice pause $pause autoCloseTime $autoCloseTime id $id")
        noticeHandler.removeCallbacksAndMessages(null)
        if(pause) {
            listener?.overlayRequestedPause()
            if(isClock) {
                lastPausedClockID = id
            }
        }
        didNoticePauseVideo = pause
        if(autoCloseTime > 0) {
            // The notice is captured when the timer is set, so the timer closes that view. If no
            // notice is current, no timer is set.
            currentNotice?.let { notice ->
                noticeHandler.postDelayed({
                    setClosed(notice, CloseOption.NEXT)
                    // Playback resumes only if this notice paused it. The clock id is cleared only
                    // for clock notices.
                    if(pause) {
                        listener?.overlayRequestedPlay()
                        didNoticePauseVideo = false
                        if(isClock) {
                            lastPausedClockID = null
                        }
                    }
                }, autoCloseTime * 1000)
            }
        }
    }

    /**
     * NEXT only removes the view and records the close. Any other option also resets contents and
     * reports the close with the current time.
     */
    private fun setClosed(view: ViewGroup?, option: CloseOption, disableCloseCounterIfPossible:Boolean = true) {
        view?.let {
            closeInteraction(it, false)
        }
        preferences.setClosed(option, disableCloseCounterIfPossible)
        if(option != CloseOption.NEXT) {
            resetContents()
            listener?.overlayClosedByUser(option, System.currentTimeMillis())
        }
    }

    private fun resizeSidebar() {
        // The work is posted so the sidebar width is read after layout. The width is converted
        // from pixels to dp: 300 px at density 2.0 gives 150.
        post {
            if (sidebarContainer != null) {
                if (sidebarContainer.visibility == View.VISIBLE) {
                    val offset = 0
                    listener?.overlayResizeVideoWidth((sidebarContainer.width + offset) / context.resources.displayMetrics.density)
                } else {
                    listener?.overlayResetVideoWidth()
                }
            }
        }
    }

    override fun closeUserAreaView(view: ITGUserAreaView, fromButton: Boolean) {
        closePopup(view, fromButton)
        // The content container becomes focusable again once the popup is gone.
        findViewById<FrameLayout>(R.id.contentContainer).isFocusable = true
    }

    override fun closePersonalAreaView(view: ITGPersonalAreaView, fromButton: Boolean) {
        closePopup(view, fromButton)
        (findViewById(R.id.contentContainer) as FrameLayout).isFocusable = true
    }

    /**
     * A null view is ignored. fillAfter keeps the container faded out until it is emptied after
     * the animation's duration.
     */
    fun closePopup(view: ViewGroup?, fromButton: Boolean) {
        if(view == null) {
            return
        }
        popupReleaseFocusIfNeeded()
        val animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_fast)
        animation.fillAfter = true
        findViewById<LinearLayout>(R.id.popupContainer).animation = animation
        findViewById<LinearLayout>(R.id.popupContainer).startAnimation(animation)
        // Tear the popup down once the fade-out has finished
        Handler(Looper.getMainLooper()).postDelayed({
            popupContainer.removeAllViews()
            popupContainer.visibility = View.GONE
            // A close from the button counts as EXIT; any other close counts as programmatic. The
            // close counter is left untouched.
            setClosed(view, if (fromButton) CloseOption.EXIT else CloseOption.CLOSED_PROGRAMMATICALLY, false)
            // Restores the top margin saved for landscape.
            if (originalLandscapeGap != null) {
                val params = popupContainer.layoutParams as RelativeLayout.LayoutParams
                params.setMargins(0, originalLandscapeGap!!, 0, 0)
                popupContainer.layoutParams = params
            }
        }, animation.duration)
    }

    fun shouldShowAccountPopup():Boolean {
        // A null user counts as not updated. The answer count is recorded when this returns true,
        // so a second call at the same count returns false. With a sequence of [3, 10], the popup
        // shows once at 3 answers and again only when the count reaches 10.
        val show = user?.updated != true && (totalAnswers != lastPopupAnswerCount) && infoPopupFrequencySequence.contains(totalAnswers)
        if(show) {
            lastPopupAnswerCount = totalAnswers
        }
        return show
    }

    fun sendAnalyticsEventSimple(module: String) {
        Log.d(this.javaClass.simpleName, "sendAnalyticsEventSimple $module")
        sendAnalyticsEvent(AnalyticsInfo(module, null), "view", false)
    }
    fun sendAnalyticsEvent(info: AnalyticsInfo, type: String, isActivity:Boolean = true) {
        // The user's token is preferred, then the stored one. With neither, no event is sent.
        var token: String? = user?.token ?: preferences.getUserToken() ?: return
        serviceManager.analytics(
            context,
            token,
            channelID,
            this.broadcaster,
            info.module,
            info.submodule,
            info.sponsor,
            type,
            if(isActivity) lastAnalyticsSource else null,
            if(isActivity) lastAnalyticsSourceID else null,
            if(isActivity) lastAnalyticsTime else null
        )
    }

    /**
     * Only the interaction on screen is refreshed. A poll view may show a prediction, so both
     * lists are searched by its id.
     */
    internal fun updatedInfo(polls: List<Poll>?, ratings: List<Rating>?, predictions: List<Poll>?) {
        if (currentInteraction == null) return
        if (currentInteraction is ITGPollView) {
            val pollView = currentInteraction as ITGPollView
            val id = pollView.poll?.id
            var newPoll = polls?.firstOrNull { it.id == id }
            if (newPoll != null) {
                pollView.updateInfo(newPoll)
            } else {
                newPoll = predictions?.firstOrNull { it.id == id }
                pollView.updateInfo(newPoll ?: return)
            }
        } else if (currentInteraction is ITGRatingView) {
            val ratingView = currentInteraction as ITGRatingView
            val id = ratingView.rating?.id
            val newPoll = ratings?.firstOrNull { it.id == id }
            if (newPoll != null) {
                ratingView.updateInfo(newPoll)
            }
        }
    }

    internal fun didClose(pollID: String) {
        if (currentInteraction == null) return
        if (currentInteraction is ITGPollView) {
            val pollView = currentInteraction as ITGPollView
            val id = pollView.poll?.id
            // Fires only when the shown poll matches the closed id. A view with no poll never
            // matches.
            if (id == pollID) {
                pollView.didClosePoll()
            }
        }
    }

    /**
     * Does nothing unless the prediction, the channel id and a stored result all exist.
     */
    internal fun handlePredictionWin(winObj: PredictionWin) {
        Log.d("PREDICTION WIN", "handle result")
        val predID = winObj.pollID ?: return
        val prediction = predictions.firstOrNull { it.id == predID } ?: return
        val chanID = channelInfo?.id ?: return
        // Results are keyed by prediction id and channel id
        val resultId = "${winObj.pollID}_____$chanID"
        val result = predictionResults[resultId] ?: return
        val wagerObj = predictionWagers[predID]
        val win = result.answer == winObj.answer
        if (win) {
            // A stored wager's win amount takes precedence over the amount sent with the win.
            val wagerWin = wagerObj?.wagerWin?.toDouble() ?: winObj.winAmount
            totalCredits += wagerWin
        }
        // With no stored wager, a record is created with only the id and outcome, so the outcome
        // is still persisted.
        val wager = wagerObj ?: WagerInfo(predID, null, null, win)
        wager.win = win
        predictionWagers[predID] = wager
        preferences.setWagers(predictionWagers)
        result.status = "finished"
        predictionResults[resultId] = result
        // Credits, wagers and the result status are already updated here, so blocked notifications
        // hide the notice but keep the outcome.
        if(blockNotifications) { return }
        val info = NoticeInfo(winObj, prediction, win, result.answer, winObj.answer, wager.wager, wager.wagerWin)
        if(showNoticeAsActivity) {
            // In activity mode the info is kept for the "notice" interaction instead of being
            // shown inline.
            noticeInfo = info
            displayInteraction("", "notice", InteractionOptions(10, false, true, false, null))
        }
        else {
            displayWinNotice(info)
        }
    }

    private fun displayWikiNotice(wiki: Wiki, pause: Boolean, activityTime:Long, clockId:String?) {
        if(blockNotifications) { return }
        if(hideInPortraitMode && isPortrait()) { return }
        Log.d(this::class.simpleName, "Showing Notice Wiki")
        // Only one notice is shown at a time; the previous one is removed before the new one is
        // added.
        currentNotice?.let { previous ->
            findViewById<LinearLayout>(R.id.noticeContainer).removeView(previous)
        }
        // A custom view from the layout listener is used when one is given. Otherwise the built-in
        // view is used.
        var notice = layoutListener?.customNoticeWikiView()
        if (notice == null) {
            notice = ITGNoticeWiki(context, false)
        }
        notice.configure(wiki, designInfo, font, environment.resourceBaseURL)
        notice.setListener(this)
        findViewById<LinearLayout>(R.id.noticeContainer).addView(notice)
        val animation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in)
        notice.animation = animation
        notice.startAnimation(animation)
        currentNotice = notice
        // The pause flag also serves as isClock, so the clock id is recorded only when the notice
        // pauses playback.
        handleNoticeShown(pause, activityTime, clockId, pause)
    }

    private fun displayWinNotice(info: NoticeInfo) {
        if(blockNotifications) { return }
        if(hideInPortraitMode && isPortrait()) { return }
        Log.d(this::class.simpleName, "Showing Notice")
        currentNotice?.let { previous ->
            findViewById<LinearLayout>(R.id.noticeContainer).removeView(previous)
        }
        var notice = layoutListener?.customNoticeView()
        if(notice == null) {
            notice = ITGNotice(context, false)
        }
        notice.configure(info, designInfo, font, environment.resourceBaseURL)
        notice.setListener(this)
        findViewById<LinearLayout>(R.id.noticeContainer).addView(notice)
        val animation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in)
        notice.animation = animation
        notice.startAnimation(animation)
        currentNotice = notice
        // Win notices never pause the video and close on their own after 10 seconds.
        handleNoticeShown(false, 10, notice.getID())
    }

}
