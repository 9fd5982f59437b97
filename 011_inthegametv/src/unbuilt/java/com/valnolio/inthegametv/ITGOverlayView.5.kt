package com.valnolio.inthegametv

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.InteractionSetup
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.Trivia
import com.valnolio.inthegametv.network.User
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.SwipeListener
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

class ITGOverlayView(context: Context): FrameLayout(context),
    ITGPollView.PollAnswerListener, ITGRatingView.RatingAnswerListener, ITGTriviaView.TriviaAnswerListener,
    ITGNotice.NoticeListener, ITGWikiView.WikiListener, ITGProductView.ProductViewListener,
    ITGCloseOptionsView.CloseOptionsListener, ITGUserAreaView.UserAreaViewListener, ITGMenu.MenuListener,
    SwipeListener, ITGPersonalAreaView.PersonalAreaViewListener, ITGSidebar.SidebarListener, ITGNoticeWiki.NoticeWikiListener {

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

    private val serviceManager = ITGServiceManager()
    private lateinit var preferences: ITGPreferences

    private lateinit var broadcaster: String
    private lateinit var channelID: String
    private var user: User? = null

    private lateinit var polls: ArrayList<Poll>
    private lateinit var predictions: ArrayList<Poll>
    private lateinit var ratings: ArrayList<Rating>
    private lateinit var wikis: ArrayList<Wiki>
    private lateinit var products: ArrayList<Product>

    private lateinit var pollAnswers: Map<String, String>
    private lateinit var ratingAnswers: Map<String, String>

    private var currentInteraction: ViewGroup? = null
    private var lastPausedClockID: String? = null
    private var noticeInfo: NoticeInfo? = null
    private var lastInteractionSetup: InteractionSetup? = null
    private var listener: ITGOverlayListener? = null

    private var defaultAutoCloseTime: Long = 0

    private var blockSlip = false
    private var didInteractionPauseVideo = false
    private var willAutoClose = false
    private var animating = false
    private var autoCloseTime: Long = 0
    private var hideInPortraitMode: Boolean = false
    private lateinit var designType: DesignType

    internal fun displayInteraction(id: String, type: String, options: InteractionOptions, isRetry: Boolean = false, simpleModule: String? = null) {
        if (preferences.isClosed) {
            Log.e("ITG", "User disabled ITG interaction")
            return
        } else if (!validateConditions(options.conditional)) return
        // Nothing is shown in portrait when hideInPortraitMode is set.
        if (hideInPortraitMode && this.isPortrait()) return
        // While blockSlip is set, only requests carrying simpleModule get through.
        if (blockSlip && simpleModule == null) return
        // Recorded before the duplicate and animation checks, so it holds the latest request even
        // when that request is never shown.
        this.lastInteractionSetup = InteractionSetup(id, type, options, false, simpleModule, System.currentTimeMillis())
        if (this.currentInteraction != null) {
            if ((this.currentInteraction as? ITGInteraction)?.getID() == id) return
            // The shown interaction is replaced only when the new one passes its answered check,
            // or, for quizzes, once a question has been fetched.
            continueIfDisplayable(id, type, options) { triviaModel ->
                if (this.currentInteraction != null) {
                    this.closeInteraction(this.currentInteraction!!)
                    this.handleInteractionCompleted(true)
                }
                // Runs 600 ms after the old interaction was closed, giving its removal time to
                // finish. The timer fires on a background thread, so the display is posted to the
                // UI thread, and nothing is shown if the context is not an Activity.
                Timer("SettingUp", false).schedule(600) {
                    (context as? Activity)?.runOnUiThread {
                        completeDisplayInteraction(id, type, options, simpleModule, triviaModel)
                    }
                }
            }
        } else if (this.animating) {
            // Try once more after the running animation has had time to finish
            if (!isRetry) {
                // A single retry after 2 s. The retry passes isRetry, so if an animation is still
                // running then, the interaction is dropped.
                val timer = Timer("AnimationWaiting", false)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        (context as? Activity)?.runOnUiThread {
                            displayInteraction(id, type, options, true, simpleModule)
                        }
                    }
                }, 2_000)
            }
        } else {
            this.completeDisplayInteraction(id, type, options, simpleModule)
        }
    }

    private fun continueIfDisplayable(id: String, type: String, options: InteractionOptions, continueCommand: (Trivia?) -> Unit) {
        when {
            // Types match here by case-insensitive substring, so "polls" and "Poll" both pass.
            // completeDisplayInteraction matches exact names and ignores any other type.
            // Predictions share pollAnswers with polls.
            type.contains("poll", true) -> if (!options.hideAnswered || !this.pollAnswers.containsKey(id)) continueCommand(null)
            type.contains("prediction", true) -> if (!options.hideAnswered || !this.pollAnswers.containsKey(id)) continueCommand(null)
            type.contains("rating", true) -> if (!options.hideAnswered || !this.ratingAnswers.containsKey(id)) continueCommand(null)
            type.contains("quiz", true) -> {
                // Without a token the request is dropped and the callback never runs. It also
                // never runs when no question comes back.
                val token = this.user?.token ?: preferences.userToken ?: return
                serviceManager.getTriviaQuestion(id, token, channelID, broadcaster) { triviaModel, _ ->
                    if (triviaModel != null) continueCommand(triviaModel)
                }
            } else -> continueCommand(null)
        }
    }

    private fun completeDisplayInteraction(justID: String, type: String, options: InteractionOptions, simpleModule: String? = null, trivia: Trivia? = null) {
        Log.d(this.javaClass.simpleName, "completeDisplayInteraction $justID $type $options $simpleModule")
        // Checked again because this may run after a delay or a network call, during which another
        // interaction could have been shown.
        if (this.currentInteraction != null || this.animating) return
        when (type) {
            "notice" -> {
                // The notice info is used once and then cleared, so a second "notice" request
                // without new info shows nothing.
                if (this.noticeInfo == null) return
                this.displayWinNoticeAsActivity(this.noticeInfo!!)
                this.noticeInfo = null
                this.handleInteractionStart(options.pause, options.closeAfter, true, options.feedbackTime ?: 8, "")
            }
            "poll", "polls" -> {
                if (options.hideAnswered && pollAnswers.containsKey(justID)) return
                val poll = this.polls.firstOrNull { it.id == justID } ?: return
                this.displayPoll(poll, options.time)
                this.handleInteractionStart(options.pause, options.closeAfter, this.pollAnswers.containsKey(poll.id), options.feedbackTime ?: this.defaultAutoCloseTime, justID)
            }
            "prediction", "predictions" -> {
                if (options.hideAnswered && pollAnswers.containsKey(justID)) return
                val poll = this.predictions.firstOrNull { it.id == justID } ?: return
                this.displayPoll(poll, options.time)
                this.handleInteractionStart(options.pause, options.closeAfter, this.pollAnswers.containsKey(poll.id), options.feedbackTime ?: this.defaultAutoCloseTime, justID)
            }
            "rating" -> {
                if (options.hideAnswered && ratingAnswers.containsKey(justID)) return
                val rating = this.ratings.firstOrNull { it.id == justID } ?: return
                this.displayRating(rating, options.time)
                this.handleInteractionStart(options.pause, options.closeAfter, this.ratingAnswers.containsKey(rating.id), options.feedbackTime ?: this.defaultAutoCloseTime, justID)
            }
            "quiz" -> {
                val showTrivia: (Trivia) -> Unit = { triviaModel ->
                    this.displayTrivia(triviaModel, options.time)
                    this.handleInteractionStart(options.pause, options.closeAfter, false, options.feedbackTime ?: this.defaultAutoCloseTime, justID)
                }
                if (trivia != null) {
                    showTrivia(trivia)
                } else {
                    val token = this.user?.token ?: preferences.userToken ?: return
                    serviceManager.getTriviaQuestion(justID, token, channelID, broadcaster) { triviaModel, _ ->
                        if (triviaModel != null) showTrivia(triviaModel)
                    }
                }
            }
            "wiki", "wikis" -> {
                // The KIDOODLE design never shows wikis or products.
                if (this.designType == DesignType.KIDOODLE) return
                val wiki = this.wikis.firstOrNull { it.id == justID } ?: return
                // Notification wikis are shown as a notice and skip handleInteractionStart, so the
                // pause and autoclose state are not set here.
                if (wiki.type == "notification") {
                    this.displayWikiNotice(wiki, options.pause, options.time.toLong(), justID)
                } else {
                    this.displayWiki(wiki, options.time)
                    // Wikis and products pass closeAfter false, so they never close themselves
                    // after an answer; feedback time defaults to 5.
                    this.handleInteractionStart(options.pause, false, false, options.feedbackTime ?: 5, justID)
                }
            }
            "product", "products" -> {
                if (this.designType == DesignType.KIDOODLE) return
                val product = this.products.firstOrNull { it.id == justID } ?: return
                this.displayProduct(product, options.time)
                this.handleInteractionStart(options.pause, false, false, options.feedbackTime ?: 5, justID)
            }
            "module" -> {
                if (simpleModule == null) return
                // options.time is in seconds here; 10 becomes 10_000 ms.
                this.displaySidebarByModule(simpleModule, options.time * 1_000L)
            }
        }
    }

    private fun handleInteractionStart(pause: Boolean, closeAfter: Boolean, didAnswer: Boolean, autoCloseTime: Long, id: String) {
        Log.d(this.javaClass.simpleName, "handleInteractionStart pause $pause closeAfter $closeAfter didAnswer $didAnswer autocloseTime $autoCloseTime id $id")
        // An already answered interaction never pauses the video.
        if (pause && !didAnswer) {
            this.listener?.overlayRequestedPause()
            this.lastPausedClockID = id
        }
        this.didInteractionPauseVideo = pause && !didAnswer
        this.willAutoClose = closeAfter
        this.autoCloseTime = autoCloseTime
        // An answered interaction with closeAfter completes at once instead of waiting for input.
        if (didAnswer && this.willAutoClose) {
            this.handleInteractionCompleted()
        }
    }
}
