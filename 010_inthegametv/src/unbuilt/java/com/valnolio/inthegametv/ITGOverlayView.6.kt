/*
 * Hosts the interactive overlay on top of the video: a FrameLayout that holds the current
 * interaction view and acts as the listener for each interaction, menu and sidebar type. Rating
 * and trivia answers and SMS purchases go to the service manager. Its callbacks update running
 * credit, experience point and level totals, then reach the views through the host Activity's UI
 * thread. Closing a view plays an exit animation, releases focus, resumes video paused for the
 * overlay and hands focus back to the sidebar or menu. The shared flags currentInteraction,
 * animating, didPauseVideo and willAutoClose tie closing, completion and auto close together.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGInteraction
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
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.utils.SwipeListener
import java.util.Timer
import java.util.TimerTask

class ITGOverlayView(context: Context) : FrameLayout(context),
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

    private val serviceManager = ITGServiceManager()
    /**
     * Must be assigned before any answer, purchase or close call, since those read the user token
     * or the close state from it.
     */
    lateinit var preferences: ITGPreferences
    private var language: String? = null
    private lateinit var broadcaster: String
    private lateinit var channelID: String
    /**
     * Answers are recorded per rating or trivia ID, so a later answer to the same ID replaces the
     * earlier value.
     */
    private lateinit var triviaAnswers: MutableMap<String, String>
    private lateinit var ratingAnswers: MutableMap<String, String>
    /**
     * Running totals that service responses update, either by adding amounts or, for trivia, by
     * taking server totals.
     */
    private var totalCredits = 0.0
    private var totalExpoints = 0.0
    private var level = 0
    /**
     * The view that answer callbacks update; closeInteraction clears it only when the closed view
     * has the same tag.
     */
    internal var currentInteraction: ViewGroup? = null
    private var listener: ITGOverlayListener? = null
    private lateinit var animationType: ITGAnimationType
    /**
     * Threshold on the persisted close counter; once a button close brings the counter to it or
     * past it, the close options are scheduled.
     */
    private var closePopupTrigger = 0
    private var didPauseVideo = false
    /**
     * When set, handleInteractionCompleted schedules a delayed close of the current interaction;
     * both close paths clear it.
     */
    private var willAutoClose = false
    /**
     * True while an exit animation runs; closeInteraction ignores calls until the delayed removal
     * resets it.
     */
    internal var animating = false
    /**
     * Seconds, converted to milliseconds when the auto close timer is scheduled.
     */
    private var autoCloseTime = 0L
    private var totalAnswers = 0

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
     * Returns silently without a user token. The response callback may run off the main thread, so
     * every view update is posted through runOnUiThread.
     */
    override fun didSelectRatingAnswer(answer: Int, ratingID: String) {
        val userToken = preferences.userToken ?: return
        serviceManager.answerRating(userToken, channelID, broadcaster, ratingID, answer) { response, _ ->
            if (response?.answer?.isAnswered == true && !forceErrorDisplay) {
                ratingAnswers.put(ratingID, answer.toString())
                totalAnswers++
                val exPoints = response.answer.expoints_given
                val giftPoints = response.answer.giftPointsGiven
                // Totals change only when experience points are positive or gift points are
                // present; for example 5 expoints and 0 gift points add 5 to totalExpoints, leave
                // credits unchanged and still refresh the view.
                if (exPoints > 0 || giftPoints != null) {
                    totalExpoints += exPoints
                    level = response.answer.userLevel?.level ?: level
                    if (giftPoints != null && giftPoints > 0) {
                        totalCredits += giftPoints
                    }
                    (this.context as? Activity)?.runOnUiThread {
                        (currentInteraction as? ITGInteraction)?.updatePoints(currentPointsInfo)
                    }
                }
                (this.context as? Activity)?.runOnUiThread {
                    (currentInteraction as? ITGInteraction)?.analyticsInfo?.let { info ->
                        sendAnalyticsEvent(info, "engage")
                    }
                }
            } else {
                // True only when a response arrived but says the answer was not accepted; a
                // missing response or answer gives false, so the view can tell a repeat from a
                // plain failure.
                val repeated = response?.answer?.isAnswered == false
                Log.e(this@ITGOverlayView.javaClass.simpleName, "Failed to answer rating")
                (this.context as? Activity)?.runOnUiThread {
                    (currentInteraction as? ITGRatingView)?.showError(repeated)
                }
            }
        }
        // Runs as soon as the request is sent, not after the response, so playback resumes and
        // auto close starts without waiting for the network.
        handleInteractionCompleted()
    }

    override fun didSelectTriviaAnswer(answer: String, triviaID: String) {
        val userToken = preferences.userToken ?: return
        serviceManager.answerTrivia(userToken, channelID, broadcaster, triviaID, answer) { response, _ ->
            response?.let { triviaAnswers.put(triviaID, answer) }
            if (response?.answer?.isAnswered == true && !forceErrorDisplay) {
                val answerData = response.answer
                // A server total replaces the local one, so 120 sets credits to 120; without it, a
                // correct answer with 10 points given adds 10. Gift points are added afterwards in
                // both cases.
                if (answerData.total_points != null) {
                    totalCredits = answerData.total_points
                } else if (answerData.isCorrect && answerData.pointsGiven != null) {
                    totalCredits += answerData.pointsGiven
                }
                if (answerData.total_expoints != null) {
                    totalExpoints = answerData.total_expoints
                } else if (answerData.expoints_given > 0) {
                    totalExpoints += answerData.expoints_given
                }
                level = answerData.userLevel?.level ?: level
                val giftPoints = answerData.giftPointsGiven
                if (giftPoints != null && giftPoints > 0) {
                    totalCredits += giftPoints
                }
                (this.context as? Activity)?.runOnUiThread {
                    (currentInteraction as? ITGInteraction)?.updatePoints(currentPointsInfo)
                    (currentInteraction as? ITGTriviaView)?.let {
                        it.didGetAnswerResult(answerData)
                    }
                    (currentInteraction as? ITGInteraction)?.analyticsInfo?.let { info ->
                        sendAnalyticsEvent(info, "engage")
                    }
                }
                totalAnswers++
            } else {
                val repeated = response?.answer?.isAnswered == false
                Log.e(this@ITGOverlayView.javaClass.simpleName, "Failed to answer trivia")
                (this.context as? Activity)?.runOnUiThread {
                    (currentInteraction as? ITGTriviaView)?.showError(repeated)
                }
            }
        }
        handleInteractionCompleted()
    }

    override fun didEndPoll() {
        handleInteractionCompleted()
    }

    /**
     * Purchases made through this form always pass save as true.
     */
    override fun didRequestBuySMS(productID: String, phone: String) {
        this.didRequestBuySMS(productID, phone, true)
    }

    override fun didRequestBuySMS(productID: String, phone: String, save: Boolean) {
        val userToken = preferences.userToken ?: return
        var phoneNum = phone
        // Local 10-digit numbers starting with 0 are turned into the +972 international form
        if (phoneNum.length == 10 && phoneNum.startsWith("0")) {
            // For example 0521234567 loses its leading zero and becomes +972521234567; numbers of
            // any other length or start are sent unchanged.
            phoneNum = phoneNum.removePrefix("0")
            phoneNum = "+972"+phoneNum
        }
        serviceManager.buyProduct(productID, phoneNum, broadcaster, userToken, language) { response, _ ->
                if (response?.success == true) {
                    (this.context as? Activity)?.runOnUiThread {
                        (currentInteraction as? ITGProductView)?.smsSuccess()
                    }
                } else {
                    val errorMsg = context.getString(R.string.error_buysms)+ response?.description
                    (this.context as? Activity)?.runOnUiThread {
                        (currentInteraction as? ITGProductView)?.smsError(errorMsg)
                    }
                }
        }
        handleInteractionCompleted()
    }

    /**
     * NEXT closes only the current view; any other option also shuts the overlay down and reports
     * the choice with the current time in milliseconds.
     */
    override fun didSelectCloseOption(option: CloseOption, view: ViewGroup) {
        closeInteraction(view, false)
        preferences.setClosed(option)
        if (option != CloseOption.NEXT) {
            shutdown()
            listener?.overlayClosedByUser(option, System.currentTimeMillis())
        }
    }

    /**
     * Only button closes with analytics info send a close event and advance the counter. At the
     * threshold the counter is reset and the close options view is posted to the UI thread 800 ms
     * later on a non-daemon timer thread.
     */
    override fun closeInteraction(view: ViewGroup, fromButton: Boolean) {
        // The view must implement ITGInteraction, since the cast is unchecked.
        val info = (view as ITGInteraction).analyticsInfo
        if(fromButton && info != null) {
            sendAnalyticsEvent(info, "close")
            val counter = preferences.incrementCloseCounter()
            if (counter >= closePopupTrigger) {
                preferences.resetCloseCounter()
                Timer("closeOptions", false).schedule(object : TimerTask() {
                    override fun run() {
                        (context as? Activity)?.runOnUiThread(closeInteractionRunnable(this@ITGOverlayView))
                    }
                }, 800)
            }
        }
        closeInteraction(view)
    }

    fun closeInteraction(view: ViewGroup?) {
        // A close requested during an animation is dropped entirely, including the focus and
        // playback steps below.
        if (animating) return
        if (view != null) {
            animating = true
            (view as ITGInteraction).setIsClosing()
            // Focus is released before the animation starts, so the host can act while the view
            // slides out.
            listener?.overlayReleasedFocus(shouldShowAccountPopup())
            // The exit direction matches the animation type: bottom slides out downward, every
            // other type slides right.
            val animationID = when (animationType) {
                ITGAnimationType.FROM_BOTTOM -> R.anim.slide_bottom_out
                else -> R.anim.slide_right_out
            }
            val animation = AnimationUtils.loadAnimation(this.context, animationID)
            // Keeps the final frame on screen until the delayed removal, so the view does not
            // flash back in place.
            animation.fillAfter = true
            view.animation = animation
            view.startAnimation(animation)
            // Removal waits for the animation's duration; the Handler posts to the looper of the
            // thread that called closeInteraction.
            Handler().postDelayed({
                view.visibility = View.GONE
                this.removeView(view)
                animating = false
            }, animation.duration)
        }
        // Compared by tag rather than by identity. With a null view, currentInteraction is cleared
        // only if it is null or has a null tag.
        if (currentInteraction?.tag == view?.tag) {
            currentInteraction = null
        }
        willAutoClose = false
        if (didPauseVideo) {
            didPauseVideo = false
            listener?.overlayRequestedPlay()
        }
        // The sidebar takes priority over the menu when both are visible.
        if (isSidebarVisible) {
            findViewById<ITGSidebar>(R.id.sidebar).takeFocus()
        } else if (isMenuVisible) {
            findViewById<ITGMenu>(R.id.menu).takeFocus()
        }
    }

    /**
     * Resumes video paused for the interaction. If auto close is pending and didClose is false, it
     * schedules a close after autoCloseTime seconds, so 5 gives 5000 ms. The tag is captured now,
     * so the runnable gets the interaction that was current when the answer was sent.
     */
    internal fun handleInteractionCompleted(didClose: Boolean = false) {
        Log.d(this@ITGOverlayView.javaClass.simpleName, "handleInteractionCompleted didClose $didClose")
        if (didPauseVideo) {
            didPauseVideo = false
            listener?.overlayRequestedPlay()
        }
        if (willAutoClose) {
            willAutoClose = false
            val tag = this.currentInteraction?.tag
            if (!didClose) {
                Timer("AutoClose", false).schedule(object : TimerTask() {
                    override fun run() {
                        Log.d(this@ITGOverlayView.javaClass.simpleName, "handleInteractionCompleted close")
                        (context as? Activity)?.runOnUiThread(handleInteractionCompletedRunnable(this@ITGOverlayView, tag))
                    }
                }, autoCloseTime * 1000)
            }
        }
    }
}
