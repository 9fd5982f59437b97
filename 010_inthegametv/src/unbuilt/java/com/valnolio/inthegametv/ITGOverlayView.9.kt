/*
 * Receives realtime interaction events through a PusherManager listener and turns them into
 * interactions shown on this overlay. Each inject callback drops the event unless isLiveMode is
 * set. Where the item has a local list, the callback merges it in by replacing the entry with the
 * same id or appending it. It then checks injectionLogs for a matching earlier log, records the
 * analytics source, id and time, and calls displayInteraction with a module name. updateInfo's
 * recovery path and the inject callbacks append to and check the same injectionLogs list. The
 * lateinit lists, maps, pusher and chatManager must be assigned before setupPusherListener runs
 * and events arrive, or Kotlin throws UninitializedPropertyAccessException.
 */
package com.valnolio.inthegametv

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGNotice
import com.valnolio.inthegametv.interaction.ITGPollView
import com.valnolio.inthegametv.interaction.ITGProductView
import com.valnolio.inthegametv.interaction.ITGRatingView
import com.valnolio.inthegametv.interaction.ITGTriviaView
import com.valnolio.inthegametv.interaction.ITGUserAreaView
import com.valnolio.inthegametv.interaction.ITGWikiView
import com.valnolio.inthegametv.menu.ITGMenu
import com.valnolio.inthegametv.menu.ITGSidebar
import com.valnolio.inthegametv.network.ChatMessage
import com.valnolio.inthegametv.network.Injection
import com.valnolio.inthegametv.network.InjectionLog
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionWin
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.StreamerInfo
import com.valnolio.inthegametv.network.Wiki
import com.valnolio.inthegametv.utils.SwipeListener
import kotlin.math.roundToInt

class ITGOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) :
    FrameLayout(context, attrs),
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

    /**
     * updateInfo drops every pusher update while this is null, so data pushed before it is set is
     * lost, not queued.
     */
    internal var channelInfo: StreamerInfo? = null

    /**
     * internal usage -- These Maps and ArrayLists are populated by updatedInfo()
     * or by interactions injected in realtime through the pusher listener.
     */
    private lateinit var polls: ArrayList<Poll>
    /**
     * Predictions are stored as Poll objects like polls; injectPoll chooses between the two lists
     * by questionType.
     */
    private lateinit var predictions: ArrayList<Poll>
    private lateinit var ratings: ArrayList<Rating>

    private lateinit var wikis: ArrayList<Wiki>
    private lateinit var products: ArrayList<Product>

    /**
     * Keyed by interaction id. Only containsKey is used here, and only when hideAnswered is set,
     * to skip items the user already answered.
     */
    private lateinit var pollAnswers: Map<String, String>
    private lateinit var ratingAnswers: Map<String, String>

    // pusher injections are only handled while this is set
    private var isLiveMode = false

    // injections already handled, used to skip duplicates
    private lateinit var injectionLogs: ArrayList<InjectionLog>
    /**
     * Until this is true, handleRecoveredInjection returns at once without logging anything.
     */
    private var didHandleStartingInjections = false


    // analytics context of the last displayed interaction
    internal var lastAnalyticsSource: String? = null
    internal var lastAnalyticsSourceID: String? = null
    internal var lastAnalyticsTime: Long? = null


    /**
     * Must be initialized before setupPusherListener, which calls setListener on it directly.
     */
    private lateinit var pusher: PusherManager
    private lateinit var chatManager: ChatManager

    private fun setupPusherListener() {
        pusher.setListener(object : PusherManager.PusherListener {
            // Forwarded with no isLiveMode check, unlike the inject callbacks.
            override fun refreshData() {
                this@ITGOverlayView.refreshData()
            }

            override fun handlePredictionWin(result: PredictionWin) {
                if (!isLiveMode) return
                this@ITGOverlayView.handlePredictionWin(result)
            }

            // Closes the poll whether or not live mode is on, so an interaction opened earlier can
            // still be closed after live mode ends.
            override fun stopPoll(pollID: String) {
                this@ITGOverlayView.didClose(pollID)
            }

            override fun updateInfo(
                polls: List<Poll>?,
                ratings: List<Rating>?,
                predictions: List<Poll>?,
                lastInjection: Injection?
            ) {
                // ignore updates until the channel info is available
                if (channelInfo == null) return

                // The lists are updated even when not in live mode; only the recovery of the last
                // injection requires isLiveMode.
                updatedInfo(polls, ratings, predictions)

                if (lastInjection != null && isLiveMode) {
                    handleRecoveredInjection(lastInjection)
                }
            }

            override fun injectPoll(poll: Poll, options: InteractionOptions, timestamp: Long) {

                if (!isLiveMode) return
                // This runs before the list merge, so an answered poll skipped here is also not
                // stored in polls or predictions.
                if (options.hideAnswered && pollAnswers.containsKey(poll.id)) return

                val module: String
                // "poll" goes to polls with module "polls" and "prediction" goes to predictions
                // with module "predictions". Any other questionType returns without storing,
                // logging or displaying.
                when (poll.questionType) {
                    "poll" -> {
                        module = "polls"
                        val index =
                            this@ITGOverlayView.polls.indexOfFirst { it.id == poll.id }
                        // Example: if a poll with the same id sits at index 2, it is replaced in
                        // place. With no match it is appended, so an id that appeared at most once
                        // before still appears once.
                        if (index >= 0) {
                            if (index < this@ITGOverlayView.polls.size) this@ITGOverlayView.polls[index] =
                                poll
                            else this@ITGOverlayView.polls.add(poll)
                        } else {
                            this@ITGOverlayView.polls.add(poll)
                        }
                    }

                    "prediction" -> {
                        module = "predictions"
                        val index =
                            predictions.indexOfFirst { it.id == poll.id }
                        if (index >= 0) {
                            if (index < predictions.size) predictions[index] = poll
                            else predictions.add(poll)
                        } else {
                            predictions.add(poll)
                        }

                    }

                    else -> {
                        return
                    }
                }

                // skip injections that were already handled
                val log = InjectionLog(poll.id, timestamp)
                if (injectionLogs.any { it.matches(log) }) return
                // The list merge above runs even for a duplicate, so a repeated injection
                // refreshes the stored poll without displaying it again.
                this@ITGOverlayView.injectionLogs.add(log)
                // Set just before displayInteraction so these three fields describe the injection
                // being shown.
                this@ITGOverlayView.lastAnalyticsSource = "injection"
                this@ITGOverlayView.lastAnalyticsSourceID = poll.id
                this@ITGOverlayView.lastAnalyticsTime = timestamp
                this@ITGOverlayView.displayInteraction(poll.id, module, options)
            }

            override fun injectRating(rating: Rating, options: InteractionOptions, timestamp: Long) {
                if (!isLiveMode) return
                if (options.hideAnswered && ratingAnswers.containsKey(rating.id)) return

                val index = this@ITGOverlayView.ratings.indexOfFirst { it.id == rating.id }
                if (index >= 0) {
                    if (index < this@ITGOverlayView.ratings.size) {
                        // keep the existing stats on the replacing rating
                        val old = this@ITGOverlayView.ratings[index]
                        // The incoming Rating object is modified in place, so the caller's
                        // instance also ends up carrying the old totals and average.
                        rating.totalPeople = old.totalPeople
                        rating.totalPoints = old.totalPoints
                        rating.averageRate = old.averageRate
                        rating.expoints = old.expoints
                        this@ITGOverlayView.ratings[index] = rating
                    }
                    else this@ITGOverlayView.ratings.add(rating)
                }
                else {
                     this@ITGOverlayView.ratings.add(rating)
                }

                // skip injections that were already handled
                val log = InjectionLog(rating.id, timestamp)
                if (injectionLogs.any { it.matches(log) }) return
                this@ITGOverlayView.injectionLogs.add(log)
                this@ITGOverlayView.lastAnalyticsSource = "injection"
                this@ITGOverlayView.lastAnalyticsSourceID  = rating.id
                this@ITGOverlayView.lastAnalyticsTime = timestamp

                this@ITGOverlayView.displayInteraction(rating.id, "rating", options)
            }

            override fun injectTrivia(
                triviaID: String,
                options: InteractionOptions,
                timestamp: Long
            ) {
                // Trivia has no local list and no hideAnswered check; it is only deduplicated and
                // displayed with module "quiz".
                if (!isLiveMode) return
                // skip injections that were already handled
                val log = InjectionLog(triviaID, timestamp)
                if (injectionLogs.any { it.matches(log) }) return
                this@ITGOverlayView.injectionLogs.add(log)
                this@ITGOverlayView.lastAnalyticsSource = "injection"
                this@ITGOverlayView.lastAnalyticsSourceID  = triviaID
                this@ITGOverlayView.lastAnalyticsTime = timestamp

                this@ITGOverlayView.displayInteraction(triviaID, "quiz", options)
            }

            override fun injectWiki(wiki: Wiki, options: InteractionOptions, timestamp: Long) {
                if (!isLiveMode) return
                // Wikis have no answer map, so hideAnswered is not consulted here.
                val index = wikis.indexOfFirst { it.id == wiki.id }
                if (index >= 0) {
                    if (index < wikis.size) wikis[index] = wiki
                    else wikis.add(wiki)
                } else {
                    wikis.add(wiki)
                }

                // skip injections that were already handled
                val log = InjectionLog(wiki.id, timestamp)
                if (injectionLogs.any { it.matches(log) }) return
                this@ITGOverlayView.injectionLogs.add(log)
                this@ITGOverlayView.lastAnalyticsSource = "injection"
                this@ITGOverlayView.lastAnalyticsSourceID  = wiki.id
                this@ITGOverlayView.lastAnalyticsTime = timestamp

                this@ITGOverlayView.displayInteraction(wiki.id, "wiki", options)
            }

            override fun injectProduct(
                product: Product,
                options: InteractionOptions,
                timestamp: Long
            ) {
                if (!isLiveMode) return

                // A product without an id is dropped before any list update, logging or analytics
                // change.
                val id = product.id ?: return
                val index = products.indexOfFirst { it.id == id }
                if (index >= 0) {
                    if (index < products.size) products[index] = product
                    else products.add(product)
                } else {
                    products.add(product)
                }

                // skip injections that were already handled
                val log = InjectionLog(id, timestamp)
                if (injectionLogs.any { it.matches(log) }) return
                this@ITGOverlayView.injectionLogs.add(log)
                this@ITGOverlayView.lastAnalyticsSource = "injection"
                this@ITGOverlayView.lastAnalyticsSourceID  = product.id
                this@ITGOverlayView.lastAnalyticsTime = timestamp

                this@ITGOverlayView.displayInteraction(id, "product", options)

            }

            override fun didReceiveMessage(message: ChatMessage) {
                // Chat messages bypass both isLiveMode and the injection log, so every received
                // message is passed to chatManager.
                chatManager.addMessage(message)
            }
        })
    }


    /**
     * Called from updateInfo with the last injection reported by the server. The log is recorded
     * before the age check, so an injection that is too old is still marked as handled and is not
     * tried again on later updates.
     */
    internal fun handleRecoveredInjection(injection: Injection) {
        if (!didHandleStartingInjections) return

        val log = injection.injectionLog
        if (injectionLogs.any { it.matches(log) }) return

        injectionLogs.add(log)

        // Only recover injections that were sent within the last 60 seconds.
        val currentTime = System.currentTimeMillis() / 1000
        // currentTime is in seconds, so injection_timestamp is compared as seconds. Example: at
        // 1000 an injection stamped 970 gives 30 and is shown; one stamped 940 gives 60 and is
        // not.
        val timeElapsed = currentTime - injection.injection_timestamp
        if (timeElapsed < 60) {
            // Arguments are positional: a null close_post_interaction defaults to true and a null
            // once_per_user to false; timeToStay, isPause and feedbackTime pass through unchanged.
            val options = InteractionOptions(
                injection.timeToStay,
                injection.isPause,
                injection.close_post_interaction ?: true,
                injection.once_per_user ?: false,
                injection.feedbackTime
            )
            Log.d("ITG", "Recovered injection")
            injectionLogs.add(injection.injectionLog)

            lastAnalyticsSource = "injection"
            lastAnalyticsSourceID = injection.id
            lastAnalyticsTime = injection.injection_timestamp

            // The module name comes from the injection itself, unlike the inject callbacks, which
            // each pass a fixed module name.
            displayInteraction(injection.id, injection.module, options)
        }
    }

    /**
     * Multiplies by the display density and rounds to the nearest integer, with halves rounded up.
     * Example: 15 dp at density 1.5 gives 22.5, which becomes 23 px.
     */
    private fun convertDpToPixel(context: Context, dp: Int): Int {
        val displayMetrics = context.applicationContext.resources.displayMetrics

        return (dp * displayMetrics.density).roundToInt()
    }
}
