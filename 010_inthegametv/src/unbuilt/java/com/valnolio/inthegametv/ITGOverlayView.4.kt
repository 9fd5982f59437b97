/*
 * Hosts the interactive overlay on top of a video: it picks the latest smart-TV injection from
 * channel info, then shows polls, predictions, ratings, trivia, wikis, products or notices as
 * child views. Calls go from handlePreviousInjections or an outside caller into
 * displayInteraction, which waits on the current view and on animations, then into
 * completeDisplayInteraction, which finds the item and builds its view. handleInteractionStart
 * then records pause and auto-close state for when the interaction ends. currentInteraction and
 * animating are the shared flags that keep two interactions from showing at once.
 */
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
import com.valnolio.inthegametv.network.InjectionLog
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.User
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.SwipeListener
import java.util.Timer
import java.util.TimerTask

/**
 * Acts as the listener for every interaction view and menu it hosts, so their callbacks all land
 * on this one overlay.
 */
class ITGOverlayView(context: Context) : FrameLayout(context),
    ITGPollView.PollAnswerListener, ITGRatingView.RatingAnswerListener, ITGTriviaView.TriviaAnswerListener,
    ITGNotice.NoticeListener, ITGWikiView.WikiListener, ITGProductView.ProductViewListener,
    ITGCloseOptionsView.CloseOptionsListener, ITGUserAreaView.UserAreaViewListener, ITGMenu.MenuListener, SwipeListener,
    ITGSidebar.SidebarListener {

    /**
     * Used here only to fetch trivia questions, which arrive later through a callback.
     */
    private val serviceManager = ITGServiceManager()
    /**
     * Gives the fallback user token for trivia when no user object is loaded.
     */
    internal lateinit var preferences : ITGPreferences
    private lateinit var broadcaster: String
    private lateinit var channelID: String
    private lateinit var environment: ITGEnvironment
    private var user: User? = null
    internal var channelInfo: StreamerInfo? = null
    private var designInfo: DesignInfo? = null
    /**
     * The lateinit lists and maps must be set before any interaction is shown; reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var polls: ArrayList<Poll>
    private lateinit var predictions: ArrayList<Poll>
    private lateinit var ratings: ArrayList<Rating>
    private lateinit var wikis: ArrayList<Wiki>
    private lateinit var products: ArrayList<Product>
    /**
     * Keyed by poll id, and also checked for predictions, so an answered prediction counts as
     * answered here too.
     */
    private lateinit var pollAnswers: Map<String, String>
    private lateinit var ratingAnswers: Map<String, String>
    /**
     * Non-null while an interaction view is on screen; displayInteraction reads its ID to skip
     * re-showing the same item.
     */
    internal var currentInteraction: ViewGroup? = null
    /**
     * Set only when a pause was actually requested, so it names the interaction that holds the
     * video paused.
     */
    private var lastPausedClockID: String? = null

    /**
     * Used once by the "notice" case, then cleared so the same notice is not shown twice.
     */
    private var noticeInfo: NoticeInfo? = null
    private var listener: ITGOverlayListener? = null
    private var layoutListener: ITGLayoutListener? = null
    /**
     * Fallback auto-close time for polls, ratings and predictions when the options give no
     * feedbackTime.
     */
    private var defaultAutoCloseTime: Long = 0
    private var didPauseVideo = false
    private var willAutoClose = false
    /**
     * While true, new interactions are delayed or dropped instead of shown.
     */
    internal var animating = false
    private var autoCloseTime: Long = 0
    /**
     * Records injections already shown so handlePreviousInjections skips a repeat.
     */
    private lateinit var injectionLogs: ArrayList<InjectionLog>
    /**
     * Set before the early returns, so it is true even when nothing is shown.
     */
    private var didHandleStartingInjections: Boolean = false
    private var hideInPortraitMode = false
    internal var lastAnalyticsSource: String? = null
    internal var lastAnalyticsSourceID: String? = null
    internal var lastAnalyticsTime: Long? = null

    /**
     * Callbacks to the host player for pausing, playing, focus and user actions.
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
     * Each method may return null; displayPoll then builds a default ITGPollView.
     */
    interface ITGLayoutListener{
        fun customPollView(): ITGPollView?
        fun customRatingView(): ITGRatingView?
        fun customTriviaView(): ITGTriviaView?
        fun customNoticeView(): ITGNotice?
        fun customWikiView(): ITGWikiView?
        fun customProductView(): ITGProductView?
        fun customCloseOptionsView(): ITGCloseOptionsView?
    }

    /**
     * Shows only the newest smart-TV injection, and only if its display window still has more than
     * five seconds left.
     */
    internal fun handlePreviousInjections() {
        didHandleStartingInjections = true
        val injections = channelInfo?.injections ?: return
        val videoInjections = injections.filter { it.smartTV == true }
        val injection = videoInjections.maxByOrNull { it.injection_timestamp } ?: return
        // A zero or negative timestamp marks no real injection time, so nothing is shown.
        if (injection.injection_timestamp <= 0) return
        val injectionLog = injection.injectionLog
        if (injectionLogs.any { it.matches(injectionLog) }) return
        val endTime = injection.injection_timestamp + injection.timeToStay
        // Timestamps are in seconds, so now is divided by 1000; for example, timestamp 1000 plus
        // timeToStay 60 at now 1030 leaves 30 seconds.
        val remainingTime = endTime - System.currentTimeMillis() / 1000
        // With 30 seconds left the interaction shows for 30 seconds; at now 1056 only 4 remain and
        // it is skipped.
        if (remainingTime > 5) {
            val pause = injection.isPause
            // Missing server flags default to closing after the interaction and to showing more
            // than once per user.
            val closePostInteraction = injection.close_post_interaction ?: true
            val once_per_user = injection.once_per_user ?: false
            val feedbackTime = injection.feedbackTime
            val conditional = injection.conditional
            val interactionOptions = InteractionOptions(remainingTime.toInt(), pause, closePostInteraction, once_per_user, feedbackTime, conditional)
            // Logged before display, so a later call will not show this injection again.
            injectionLogs.add(injectionLog)
            lastAnalyticsSource = "injection"
            lastAnalyticsSourceID = injection.id
            lastAnalyticsTime = injection.injection_timestamp
            displayInteraction(injection.id, injection.module, interactionOptions)
        }
    }

    internal fun displayInteraction(id: String, type: String, options: InteractionOptions, isRetry: Boolean = false) {
        // Failed conditions and portrait hiding both drop the request without any retry.
        if(!validateConditions(options.conditional)) return

        if (hideInPortraitMode && isPortrait()) {
            return
        }

        if (currentInteraction != null) {

            val crrID = (currentInteraction as? ITGInteraction)?.ID
            // Asking again for the interaction already on screen does nothing.
            if (crrID == id) return

            // The current view is closed and completed first, then the new one is posted 600 ms
            // later, which leaves the close time to finish.
            closeInteraction(currentInteraction!!)
            handleInteractionCompleted(true)

            // A non-daemon Timer thread runs the task; nothing is posted unless the context is an
            // Activity.
            val timer = Timer("SettingUp", false)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    (context as? Activity)?.runOnUiThread(DisplayInteraction1(this@ITGOverlayView, id, type, options))
                }
            }, 600
            )
        } else if (animating) {
            // While animating, a first request is posted again after 2 seconds; a retry that meets
            // an animation is dropped.
            if (!isRetry) {
                val timer = Timer("AnimationWaiting", false)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        (context as? Activity)?.runOnUiThread(DisplayInteraction2(this@ITGOverlayView, id, type, options))
                    }
                }, 2 * 1000
                )
            }
        } else {
            completeDisplayInteraction(id, type, options)
        }
    }

    internal fun completeDisplayInteraction(id: String, type: String, options: InteractionOptions) {
        Log.d(this.javaClass.simpleName, "completeDisplayInteraction $id $type ${options}")

        // Checked again because delayed requests can arrive after another interaction has started
        // or an animation has begun.
        if (currentInteraction != null || animating) {
            return
        }
        // Unknown types show nothing and change no state.
        when (type){
            "poll", "polls" -> {
                // With hideAnswered set, answered polls are skipped completely; otherwise they
                // show the stored answer.
                if(options.hideAnswered && pollAnswers.containsKey(id)) return
                val poll = polls.firstOrNull { it.id == id } ?: return
                displayPoll(poll, options.time)
                val didAnswer = pollAnswers.containsKey(poll.id)
                val autocloseTime = options.feedbackTime ?: defaultAutoCloseTime
                handleInteractionStart(options.pause,options.closeAfter,didAnswer,autocloseTime,id)
            }

            "rating" -> {
                if(options.hideAnswered && ratingAnswers.containsKey(id)) return
                val rating = ratings.firstOrNull { it.id == id } ?: return
                displayRating(rating, options.time)
                val didAnswer = ratingAnswers.containsKey(rating.id)
                val autocloseTime = options.feedbackTime ?: defaultAutoCloseTime
                handleInteractionStart(options.pause,options.closeAfter,didAnswer,autocloseTime,id)
            }

            "quiz" -> {
                // Quiz needs a token from the user or preferences; the question is fetched
                // asynchronously and shown by the callback object.
                val token = user?.token ?: preferences.userToken ?: return
                serviceManager.getTriviaQuestion(id, token, channelID, broadcaster, CompleteDisplayInteraction1(options, this, id))
            }

            "wiki", "wikis" -> {
                val wiki: Wiki = wikis.firstOrNull { it.id == id } ?: return
                displayWiki(wiki, options.time)
                // Wikis and products never auto-close and count as unanswered; their feedback time
                // defaults to 5.
                handleInteractionStart(options.pause,false,false,options.feedbackTime ?: 5,id)
            }

            "products", "product" -> {
                val product = products.firstOrNull { it.id == id } ?: return
                displayProduct(product, options.time)
                handleInteractionStart(options.pause,false,false, options.feedbackTime ?: 5,id)
            }

            "notice" -> {
                val noticeInfo = noticeInfo ?: return
                displayWinNoticeAsActivity(noticeInfo)
                this.noticeInfo = null
                // Notices count as answered, so they never pause video, and with closeAfter they
                // complete at once.
                handleInteractionStart(options.pause,options.closeAfter,true, options.feedbackTime ?: 8,"")
            }

            "prediction", "predictions" -> {
                if(options.hideAnswered && pollAnswers.containsKey(id)) return
                // Predictions come from their own list but share pollAnswers and the poll view.
                val poll = predictions.firstOrNull { it.id == id } ?: return
                displayPoll(poll, options.time)
                val didAnswer = pollAnswers.containsKey(poll.id)
                val autocloseTime = options.feedbackTime ?: defaultAutoCloseTime
                handleInteractionStart(options.pause, options.closeAfter, didAnswer, autocloseTime, id)
            }
        }
    }

    internal fun handleInteractionStart(pause: Boolean, closeAfter: Boolean, didAnswer:Boolean, autocloseTime: Long, id: String){

        Log.d(this.javaClass.simpleName, "handleInteractionStart pause $pause closeAfter $closeAfter didAnswer $didAnswer autocloseTime $autocloseTime id $id")
        // Video pauses only for unanswered items; for example, pause=true with didAnswer=true
        // sends no pause request and leaves didPauseVideo false.
        if (pause && !didAnswer) {
            listener?.overlayRequestedPause()
            lastPausedClockID = id
        }

        didPauseVideo = pause && !didAnswer
        willAutoClose = closeAfter
        autoCloseTime = autocloseTime

        // An already answered item with closeAfter set completes right away rather than waiting
        // for input.
        if(didAnswer && willAutoClose){
            handleInteractionCompleted()
        }
    }

    private fun displayPoll(poll: Poll, time: Int) {
        Log.d(this::class.simpleName, "Showing POLL ${poll.name} $time")
        // Null when the user has not answered; the view gets it so a previous choice can be shown.
        val answerId = pollAnswers[poll.id]

        // A custom view from the layout listener takes precedence; otherwise a default poll view
        // is built.
        val pollView = layoutListener?.customPollView() ?: ITGPollView(context, false)
        pollView.configure(poll, answerId, time, currentPointsInfo, environment.imageBaseURL, designInfo)
        pollView.setListener(this)

        setupExtraInfoArea(pollView)

        // Only after configuration and the extra info area are set up is the view added to the
        // overlay.
        showInteractionView(pollView, true)
    }

}
