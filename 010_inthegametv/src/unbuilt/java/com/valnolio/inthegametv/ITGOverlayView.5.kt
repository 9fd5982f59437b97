/*
 * Shows in-game interactions as views stacked inside an overlay layout and handles the user's
 * answers to them. Each display method takes a custom view from layoutListener or builds a default
 * one. It configures that view from shared state (currentPointsInfo, environment.imageBaseURL,
 * designInfo), registers this overlay as its listener, and hands it to showInteractionView. That
 * method adds the view, animates it, records it as currentInteraction and may request focus. Poll
 * answers go to serviceManager, and a successful reply updates shared counters (answers,
 * predictions, wagers, credits, expoints, level) before the view is refreshed through the
 * Activity's UI thread.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGInteraction
import com.valnolio.inthegametv.interaction.ITGNotEnoughPoints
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
import com.valnolio.inthegametv.network.PredictionResult
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.Trivia
import com.valnolio.inthegametv.network.WagerInfo
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.SwipeListener

class ITGOverlayView(context: Context) : FrameLayout(context), ITGPollView.PollAnswerListener,
    ITGRatingView.RatingAnswerListener, ITGTriviaView.TriviaAnswerListener, ITGNotice.NoticeListener, ITGWikiView.WikiListener,
    ITGProductView.ProductViewListener, ITGCloseOptionsView.CloseOptionsListener, ITGUserAreaView.UserAreaViewListener,
    ITGMenu.MenuListener, SwipeListener, ITGSidebar.SidebarListener {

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

    interface ITGLayoutListener {
        fun customPollView(): ITGPollView?
        fun customRatingView(): ITGRatingView?
        fun customTriviaView(): ITGTriviaView?
        fun customNoticeView(): ITGNotice?
        fun customWikiView(): ITGWikiView?
        fun customProductView(): ITGProductView?
        fun customCloseOptionsView(): ITGCloseOptionsView?
    }

    private fun displayRating(rating: Rating, time: Int) {
        Log.d(this::class.simpleName, "Showing RATING ${rating.name}")
        // Null when this rating has not been answered yet; configure receives it either way.
        val answer = ratingAnswers[rating.id]

        // Check if a Custom view is set
        val cView = (layoutListener?.customRatingView() ?: ITGRatingView(this.context, false))
        cView.configure(rating, answer, time, currentPointsInfo, environment.imageBaseURL, designInfo)
        cView.setListener(this)
        this.setupExtraInfoArea(cView)

        showInteractionView(cView, true)
    }

    internal fun displayTrivia(trivia: Trivia, time: Int) {
        Log.d(this::class.simpleName, "Showing TRIVIA ${trivia.question.question}")

        // Check if a Custom view is set
        val cView = (layoutListener?.customTriviaView() ?: ITGTriviaView(this.context, false))
        cView.configure(trivia, time, currentPointsInfo, environment.imageBaseURL, designInfo)
        cView.setListener(this)
        this.setupExtraInfoArea(cView)

        showInteractionView(cView, true)
    }

    private fun displayWiki(wiki: Wiki, time: Int) {
        Log.d(this::class.simpleName, "Showing WIKI ${wiki.name}")

        // Check if a Custom view is set
        val cView = (layoutListener?.customWikiView() ?: ITGWikiView(this.context, false))
        cView.configure(wiki, time, currentPointsInfo, environment.imageBaseURL, designInfo)
        cView.setListener(this)
        this.setupExtraInfoArea(cView)

        showInteractionView(cView, true)
    }

    private fun displayProduct(product: Product, time: Int) {
        Log.d(this::class.simpleName, "Showing PRODUCT ${product.name}")

        // Check if a Custom view is set
        val cView = (layoutListener?.customProductView() ?: ITGProductView(this.context, false))
        // The stored phone is passed to the product view along with the usual shared state.
        val phone = preferences.phone
        cView.configure(product, phone, time, currentPointsInfo, environment.imageBaseURL, designInfo)
        cView.setListener(this)
        this.setupExtraInfoArea(cView)

        showInteractionView(cView, true)
    }

    internal fun displayCloseOptions() {
        Log.d(this::class.simpleName, "Showing CLOSE OPTIONS")
        // Check if a Custom view is set
        val cView = (layoutListener?.customCloseOptionsView() ?: ITGCloseOptionsView(this.context, false))
        // Close options get no setupExtraInfoArea call, so the user-area and menu buttons are not
        // wired for this view.
        cView.configure(environment.imageBaseURL, designInfo)
        cView.setListener(this)

        // False here, so showing close options sends no "view" analytics event.
        showInteractionView(cView, false)
    }

    private fun showInteractionView(view: ViewGroup, sendAnalytics: Boolean) {
        // A view that does not implement ITGInteraction returns here without being added, animated
        // or stored as currentInteraction.
        if (view !is ITGInteraction) return
        // Add interation to view
        findViewById<LinearLayout>(R.id.container).addView(view)
        // Animate interaction
        val animation = when (this.animationType) {
            ITGAnimationType.FROM_BOTTOM -> {
                AnimationUtils.loadAnimation(this.context, R.anim.slide_up_in)
            }

            else -> {
                AnimationUtils.loadAnimation(this.context, R.anim.slide_left_in)
            }
        }
        view.animation = animation
        view.startAnimation(animation)

        currentInteraction = view

        // Focus is taken only when no popup, sidebar or menu is showing; otherwise the view
        // appears without focus and the listener is not told.
        if (currentPopup == null && !isSidebarVisible() && !isMenuVisible()) {
            view.startFocus()
            listener?.overlayRequestedFocus(view.getInitialFocusView())
        }

        if (sendAnalytics) {
            // With sendAnalytics true, the view must return non-null analytics info, because the
            // !! throws on null.
            sendAnalyticsEvent(view.getAnalyticsInfo()!!, "view")
        }
    }

    private fun setupExtraInfoArea(view: View) {
        // Setup user area button
        view.findViewById<Button>(R.id.userAreaButton).setOnClickListener {
            if (isSidebarVisible()) {
                this.hideSidebar()
            } else {
                this.showSidebar()
            }
        }

        // Setup buttons area (show/hide interaction menu)
        if (menuEnabled) {
            // Display only on TV
            val visibility = if (isTV(this.context)) {
                View.VISIBLE
            } else {
                View.GONE
            }
            view.findViewById<Button>(R.id.menuButton)?.visibility = visibility
            view.findViewById<TextView>(R.id.itg_bottom_btn_center)?.visibility = visibility
            // Setup menu button for self
            view.findViewById<Button>(R.id.menuButton)?.setOnClickListener {
                // The button toggles the menu: it closes an open menu, otherwise it opens one
                // listing the current interaction's available interactions.
                if (getMenu()?.visibility == View.VISIBLE) {
                    closeMenu()
                } else {
                    if (currentInteraction is ITGInteraction) {
                        (currentInteraction as? ITGInteraction)?.let {
                            this.openMenu(it.getAvailableInteractions())
                        }
                    }
                }
            }
        } else {
            view.findViewById<Button>(R.id.menuButton)?.visibility = View.GONE
            view.findViewById<TextView>(R.id.itg_bottom_btn_center)?.visibility = View.GONE
        }
    }

    override fun showNotEnoughPoints() {
        // With hideInPortraitMode set, nothing is shown while in portrait.
        if (this.hideInPortraitMode && isPortrait()) {
            return
        }
        Log.d(this::class.simpleName, "Showing Not Enough Points Notice")
        // Remove old notice
        currentNotice?.let {
            findViewById<LinearLayout>(R.id.noticeContainer).removeView(it)
        }

        // New notice
        val notice = ITGNotEnoughPoints(this.context, false)
        // The 10000 given to configure matches the 10000 ms removal delay below.
        notice.configure(totalCredits, designInfo, 10000)
        findViewById<LinearLayout>(R.id.noticeContainer).addView(notice)
        // Animate interaction
        val aIn = AnimationUtils.loadAnimation(this.context, R.anim.slide_left_in)
        notice.animation = aIn
        notice.startAnimation(aIn)

        currentNotice = notice
        // The timer removes this exact notice instance, so a stale timer does not touch a newer
        // notice. For example, with A shown at 0 s and B at 4 s, A's timer at 10 s finds A already
        // gone, and B stays until 14 s.
        Handler().postDelayed({
            findViewById<LinearLayout>(R.id.noticeContainer).removeView(notice)
        }, 10000)
    }

    override fun didSelectPollAnswer(
        answer: String,
        pollID: String,
        pollType: String,
        wager: Int?,
        wagerWin: Int?
    ) {
        // Without a stored user token no request is made and handleInteractionCompleted is not
        // reached.
        val token = preferences.userToken ?: return
        serviceManager.answerPoll(token, channelID, broadcaster, pollID, answer, wager) { response, _ ->
            if (response?.answer?.isAnswered == true && !this.forceErrorDisplay) {
                pollAnswers[pollID] = answer
                totalAnswers += 1
                // Add possible prediction result
                if (pollType == "prediction") {
                    // A pending result is recorded only when the poll is found in predictions or
                    // polls and channelInfo is set. For example, poll "p1" on channel "c9" gets
                    // the key "p1_____c9".
                    val question = (predictions + polls).find { it.id == pollID }
                    channelInfo?.let { info ->
                        question?.let {
                            val pred = PredictionResult(0, answer, "pending")
                            // Result key combines the poll ID and the channel ID
                            val resID = "${pollID}_____${info.id}"
                            predictionResults[resID] = pred
                        }
                    }

                    // Also add wager if one was placed
                    if (wager != null && wagerWin != null) {
                        val walletWager =
                            WagerInfo(pollID, wager, wagerWin, null)
                        predictionWagers[pollID] = walletWager
                        totalCredits -= wager!!
                        preferences.wagers = predictionWagers
                    }
                }

                // Update point details in current interaction
                response.answer.expoints_given.let { points ->
                    val giftPoints = response.answer.giftPointsGiven
                    // A refresh also happens when only a wager was placed, so the view shows the
                    // credits just deducted. The level keeps its old value when the reply has no
                    // userLevel.
                    if (points > 0 || giftPoints != null || wager != null) {
                        totalExpoints += points
                        level = response.answer.userLevel?.level ?: level
                        // Gift points are added only when present and positive.
                        if (giftPoints != null && giftPoints > 0) {
                            totalCredits += giftPoints
                        }

                        (this.context as? Activity)?.runOnUiThread(Runnable {
                            (currentInteraction as? ITGInteraction)?.updatePoints(this.currentPointsInfo)
                        })
                    }
                }
                (this.context as? Activity)?.runOnUiThread(Runnable {
                    (currentInteraction as? ITGInteraction)?.getAnalyticsInfo()?.let {
                        // Sends an "engage" event for whatever interaction is current when this
                        // runs on the UI thread.
                        this.sendAnalyticsEvent(it, "engage")
                    }
                })
            } else {
                // repeated is true only when the server replied and marked the answer as not
                // accepted. A null reply or a forced error gives false. The error is shown only if
                // the current interaction is a poll view.
                val repeated = response?.answer?.isAnswered == false
                Log.e(this::class.simpleName, "Failed to answer poll")
                (this.context as? Activity)?.runOnUiThread(Runnable {
                    ((currentInteraction as? ITGPollView)?.showError(repeated))
                })
            }
        }

        // Reached as soon as answerPoll returns, whatever the callback decides, so completion
        // handling does not depend on the answer succeeding.
        handleInteractionCompleted()
    }

}
