package com.valnolio.inthegametv

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.valnolio.inthegametv.interaction.AnalyticsInfo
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
import com.valnolio.inthegametv.interaction.isTV
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.UserLevel
import com.valnolio.inthegametv.utils.SwipeListener
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

class ITGOverlayView : FrameLayout, ITGPollView.PollAnswerListener,
    ITGRatingView.RatingAnswerListener,
    ITGTriviaView.TriviaAnswerListener,
    ITGNotice.NoticeListener, ITGWikiView.WikiListener,
    ITGProductView.ProductViewListener, ITGCloseOptionsView.CloseOptionsListener,
    ITGUserAreaView.UserAreaViewListener, ITGMenu.MenuListener, SwipeListener,
    ITGPersonalAreaView.PersonalAreaViewListener, ITGSidebar.SidebarListener,
    ITGNoticeWiki.NoticeWikiListener {

    private val serviceManager = ITGServiceManager()
    private val preferences: ITGPreferences
    private var language: String? = null
    private var broadcaster: String = ""
    private var channelID: String = ""
    private var triviaAnswers: MutableMap<String, String> = mutableMapOf()

    private var totalCredits: Double = 0.0
    private var totalExpoints: Double = 0.0
    private var level: Int = 0

    private var currentInteraction: ViewGroup? = null
    private var currentPopup: ViewGroup? = null

    private var listener: ITGOverlayListener? = null

    private var animationType: ITGAnimationType = ITGAnimationType.FROM_RIGHT
    private var closePopupTrigger: Int = 0
    private var didInteractionPauseVideo = false

    private var willAutoClose = false
    private var animating = false
    private var autoCloseTime: Long = 0
    private var totalAnswers: Int = 0

    interface ITGOverlayListener {
        fun overlayRequestedPause()
        fun overlayRequestedPlay()
        fun overlayRequestedVideoTime()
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
        fun overlayRequestedPortraitTopGap() : Int
    }

    override fun didSelectTriviaAnswer(answer: String, triviaID: String, onCompleted: () -> Unit) {
        val token = preferences.userToken
        // Without a user token nothing is sent and neither onCompleted nor completion handling
        // runs.
        if(token == null) {
            return
        }

        serviceManager.answerTrivia(token, this.channelID, this.broadcaster, triviaID, answer) { response, _ ->
            this.post {
                // onCompleted is posted to the view for every response, including a null one.
                onCompleted()
            }

            // A null response counts as not answered, so no points change.
            val didAnswerCorrectly = if(response == null) {
                false
            }
            else {
                response.answer?.isAnswered == true
            }

            if(didAnswerCorrectly == true && response!!.answer != null && !forceErrorDisplay) {
                response.let {
                    this.triviaAnswers[triviaID] = answer
                }
                if (response!!.answer!!.isAnswered == true && !forceErrorDisplay) {
                    // A server-sent total replaces the local sum; otherwise pointsGiven is added
                    // only for a correct answer, so 10 credits plus 5 given become 15.
                    if(response!!.answer!!.total_points != null) {
                        this.totalCredits = response!!.answer!!.total_points!!
                    }
                    else if(response!!.answer!!.isCorrect && response!!.answer!!.pointsGiven != null) {
                        this.totalCredits += response!!.answer!!.pointsGiven!!
                    }

                    if(response!!.answer!!.total_expoints != null) {
                        this.totalExpoints = response!!.answer!!.total_expoints!!
                    }
                    else if(response!!.answer!!.expoints_given > 0) {
                        this.totalExpoints += response!!.answer!!.expoints_given
                    }

                    // The previous level is kept when the answer carries no userLevel.
                    this.level = response!!.answer!!.userLevel?.let { UserLevel.parseAsIntUserLevel(it) } ?: this.level

                    // Gift points are added after any server total is applied, so a total_points
                    // of 100 plus 20 gift points leaves totalCredits at 120.
                    if(response!!.answer!!.giftPointsGiven != null && response!!.answer!!.giftPointsGiven!! > 0) {
                        this.totalCredits += response!!.answer!!.giftPointsGiven!!
                    }

                    (context as? Activity)?.runOnUiThread {
                        (this.currentInteraction as? ITGInteraction)?.updatePoints(currentPointsInfo)
                        (this.currentInteraction as? ITGTriviaView)?.didGetAnswerResult(response.answer)
                        (this.currentInteraction as? ITGInteraction)?.analyticsInfo?.let {
                            sendAnalyticsEvent(it, "engage")
                        }
                    }
                    // Only accepted answers are counted.
                    this.totalAnswers++
                }
                else {
                    val repeated = response!!.answer!!.isAnswered == false
                    Log.e(this::class.simpleName, "Failed to answer trivia")

                    (context as? Activity)?.runOnUiThread {
                        (this.currentInteraction as? ITGTriviaView)?.showError(repeated)
                    }
                }
            }
        }
        // This runs as soon as the request is issued, before the response arrives.
        handleInteractionCompleted()
    }

    override fun didEndPoll() {
        handleInteractionCompleted()
    }

    override fun openPersonalArea(product: Product) {
        displayPersonalAreaView(product)
    }

    override fun onBuyBtnClicked(product: Product) {
        this.sendAnalyticsEvent(AnalyticsInfo("Products", product.id), "engage")
    }

    override fun didRequestBuySMS(productID: String, countryCode: String, phone: String) {
        didRequestBuySMS(productID, countryCode, phone, true)
    }

    override fun didRequestBuySMS(
        productID: String,
        countryCode: String,
        phone: String,
        save: Boolean
    ) {
        val token = preferences.userToken
        if(token == null) {
            return
        }

        // The 10-digit check sees countryCode and phone joined, so both count toward the length;
        // numbers starting with 00 are left unchanged.
        var phoneNumber = "$countryCode$phone"
        // a local 10-digit number gets its leading 0 replaced by the +972 country code
        if(phoneNumber.length == 10 && phoneNumber.startsWith("0") && !phoneNumber.startsWith("00")) {
            phoneNumber = phoneNumber.removePrefix("0")
            phoneNumber = "+972$phoneNumber"
        }

        serviceManager.buyProduct(
            productID,
            phoneNumber,
            this.broadcaster,
            token,
            this.language,
            didRequestBuySMSCallback(save, this, countryCode, phone, productID)
        )
        // Completion is handled right after the purchase request is sent, without waiting for its
        // callback.
        handleInteractionCompleted()
    }

    override fun didSelectCloseOption(option: CloseOption, view: ViewGroup) {
        setClosed(view, option, true)
    }

    override fun didSelectCloseOption(option: CloseOption) {
        setClosed(null, option, false)
    }

    override fun closeInteractionPrepare(view: ViewGroup, fromButton: Boolean) {
        val analyticsInfo = (view as ITGInteraction).analyticsInfo
        if(fromButton && analyticsInfo != null) {
            sendAnalyticsEvent(analyticsInfo, "close")
            val closeCounter = preferences.incrementCloseCounter()
            // While closePopupTrigger stays at its initial 0, any non-negative count reaches it
            // and the options show on every counted close.
            if(closeCounter >= closePopupTrigger) {
                preferences.resetCloseCounter()
                // The close options appear 800 ms later on the UI thread, after the interaction
                // has started closing below.
                Timer("closeOptions", false).schedule(
                    object : TimerTask() {
                        override fun run() {
                            (context as? Activity)?.runOnUiThread(
                                closeInteractionPrepareRunnable(
                                    this@ITGOverlayView
                                )
                            )
                        }
                    }, 800
                )
            }
        }
        // The interaction closes whether or not the close came from the button.
        closeInteraction(view)
    }

    fun closeInteraction(view: ViewGroup?, animated: Boolean = true) {
        // ignore while a close animation is running
        if(animating) return

        // remove the view
        if(view != null) {
            animating = true
            (view as ITGInteraction).setIsClosing()
            interactionReleaseFocusIfNeeded()
            interactionResetVideoHeight()
            if(animated) {
                val animationID = when(animationType) {
                    ITGAnimationType.FROM_BOTTOM -> R.anim.slide_bottom_out
                    else -> R.anim.slide_right_out
                }
                AnimationUtils.loadAnimation(this.context, animationID).apply {
                    // fillAfter keeps the view in its slid-out state until the delayed step
                    // removes it after the animation's duration.
                    fillAfter = true
                    view.animation = this
                    view.startAnimation(this)
                    Handler(Looper.getMainLooper()).postDelayed({
                        closeInteractionAfterAnimation(this@ITGOverlayView, view)
                    }, this.duration)
                }
            }
            else {
                findViewById<LinearLayout>(R.id.container).removeView(view)
                animating = false
            }
        }

        // With a null view this still clears currentInteraction when its tag is null, so a call
        // with no view can drop the current reference.
        if(currentInteraction?.tag == view?.tag) {
            currentInteraction = null
        }
        willAutoClose = false

        // The video resumes only if an interaction paused it, and the flag is cleared so it
        // resumes once.
        if(didInteractionPauseVideo) {
            didInteractionPauseVideo = false
            listener?.overlayRequestedPlay()
        }

        // Focus goes back to the sidebar (on TV only) or the menu only when no popup is open.
        if(currentPopup == null) {
            if(isSidebarVisible && isTV(this.context)) {
                (findViewById<ITGSidebar>(R.id.sidebar)).takeFocus()
            }
            else if(isMenuVisible) {
                (findViewById<ITGMenu>(R.id.menu)).takeFocus()
            }
        }

        resizeSidebar()
    }

    internal fun handleInteractionCompleted(didClose: Boolean = false) {
        Log.d(this.javaClass.simpleName, "handleInteractionCompleted didClose $didClose")

        if(didInteractionPauseVideo) {
            didInteractionPauseVideo = false
            listener?.overlayRequestedPlay()
        }

        // The auto-close flag is consumed once; with didClose set it is cleared but no timer is
        // scheduled.
        if(willAutoClose) {
            willAutoClose = false

            // The tag is captured now so the delayed close targets the interaction shown at
            // completion, not whatever is current when the timer fires.
            val tag = currentInteraction?.tag

            if(!didClose) {
                Timer("AutoClose", false).schedule(
                    object : TimerTask() {
                        override fun run() {
                            Log.d(this@ITGOverlayView.javaClass.simpleName, "handleInteractionCompleted close")
                            (context as? Activity)?.runOnUiThread(
                                handleInteractionCompletedRunnable(
                                    this@ITGOverlayView,
                                    tag
                                )
                            )
                        }
                    }, autoCloseTime * 1000
                )
            }
        }
    }

    companion object {
        internal fun Context?.convertDpToPixel(dp: Int) : Int {
            // A null context gives 0; otherwise dp is scaled by density and rounded, so 15 dp at
            // density 1.5 gives 22.5, rounded to 23.
            return (this ?: return 0).applicationContext.resources.displayMetrics.density
                .times(dp)
                .roundToInt()
        }
    }
}
