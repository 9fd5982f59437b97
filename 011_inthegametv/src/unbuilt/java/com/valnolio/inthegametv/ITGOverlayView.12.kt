package com.valnolio.inthegametv

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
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
import com.valnolio.inthegametv.network.ChatMessage
import com.valnolio.inthegametv.network.ITGEnvironment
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

/**
 * Overlay view that shows interactions (polls, ratings, trivia, wikis, products, modules)
 * pushed to the channel over Pusher.
 */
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
    ITGPersonalAreaView.PersonalAreaViewListener,
    ITGSidebar.SidebarListener,
    ITGNoticeWiki.NoticeWikiListener {

    // --- Properties ---

    private lateinit var channelID: String
    private lateinit var broadcaster: String
    lateinit var environment: ITGEnvironment
    var channelInfo: StreamerInfo? = null

    private lateinit var polls: ArrayList<Poll>
    private lateinit var predictions: ArrayList<Poll>
    private lateinit var ratings: ArrayList<Rating>
    private lateinit var wikis: ArrayList<Wiki>
    private lateinit var products: ArrayList<Product>

    /** Answers keyed by poll ID */
    private lateinit var pollAnswers: MutableMap<String, String>

    /** Answers keyed by rating ID */
    private lateinit var ratingAnswers: MutableMap<String, String>

    private var isLiveMode = false

    private lateinit var injectionLogs: ArrayList<InjectionLog>

    // Source of the last injected interaction, for analytics
    var lastAnalyticsSource: String? = null
    var lastAnalyticsSourceID: String? = null
    var lastAnalyticsTime: Long? = null

    private lateinit var pusher: PusherManager
    private lateinit var chatManager: ChatManager

    // --- Private helpers: visibility ---

    private fun showContainer() {
        // Each lookup is nullable, so a container that is missing from the inflated layout is
        // skipped without failing.
        findViewById<LinearLayout?>(R.id.noticeContainer)?.visibility = View.VISIBLE
        findViewById<LinearLayout?>(R.id.container)?.visibility = View.VISIBLE
        findViewById<FrameLayout?>(R.id.contentContainer)?.visibility = View.VISIBLE
    }

    private fun showFeatures() {
        findViewById<ITGSidebar?>(R.id.sidebar)?.visibility = View.VISIBLE
        findViewById<LinearLayout?>(R.id.menuContainer)?.visibility = View.VISIBLE
    }

    private fun hideFeatures() {
        // The menu is closed first, so it is not left open inside a hidden container.
        if (isMenuVisible()) {
            hideMenu()
        }
        // INVISIBLE hides the views but keeps their layout space.
        findViewById<ITGSidebar?>(R.id.sidebar)?.visibility = View.INVISIBLE
        findViewById<LinearLayout?>(R.id.menuContainer)?.visibility = View.INVISIBLE
    }

    // --- Private helpers: Pusher ---

    private fun startPusher() {
        Log.d(javaClass.simpleName, "startPusher")
        pusher.context = context
        // The listener is attached before connect, so events that arrive right after connecting
        // reach this view.
        setupPusherListener()
        pusher.connect(channelID, broadcaster, environment)
    }

    private fun setupPusherListener() {
        pusher.listener = object : PusherManager.PusherListener {
            override fun refreshData() {
                this@ITGOverlayView.refreshData()
            }

            override fun handlePredictionWin(result: PredictionWin) {
                // Prediction results are ignored outside live mode.
                if (!isLiveMode) return
                this@ITGOverlayView.handlePredictionWin(result)
            }

            override fun stopPoll(pollID: String) {
                this@ITGOverlayView.didClose(pollID)
            }

            override fun updateInfo(
                polls: List<Poll>?,
                ratings: List<Rating>?,
                predictions: List<Poll>?,
                lastInjection: Injection?
            ) {
                // Info updates are dropped until channelInfo is set, so data received before
                // channel setup finishes never reaches the lists.
                if (this@ITGOverlayView.channelInfo == null) return

                this@ITGOverlayView.updatedInfo(polls, ratings, predictions)

                // The lists are refreshed first, so a recovered injection can find the interaction
                // it refers to. Recovery only runs in live mode.
                if (lastInjection != null && isLiveMode) {
                    this@ITGOverlayView.handleRecoveredInjection(lastInjection)
                }
            }

            override fun injectPoll(poll: Poll, options: InteractionOptions, timestamp: Long) {
                if (!isLiveMode) return
                // With hideAnswered set, a poll the user has already answered is neither stored
                // nor shown.
                if (options.hideAnswered && pollAnswers.containsKey(poll.id)) return

                // Only the "poll" and "prediction" question types are handled. Any other type
                // returns here, before it is logged or counted for analytics.
                val simpleModule = when (poll.questionType) {
                    "poll" -> {
                        val index = polls.indexOfFirst { it.id == poll.id }
                        // indexOfFirst returns -1 when no entry matches, so this range check picks
                        // between replacing the entry in place and appending a new one.
                        if (index in 0..<polls.size) {
                            polls[index] = poll
                        } else {
                            polls.add(poll)
                        }
                        "polls"
                    }
                    "prediction" -> {
                        val index = predictions.indexOfFirst { it.id == poll.id }
                        if (index in 0..<predictions.size) {
                            predictions[index] = poll
                        } else {
                            predictions.add(poll)
                        }
                        "predictions"
                    }
                    else -> return
                }

                val injectionLog = InjectionLog(poll.id, timestamp)
                // Injections are deduplicated by ID and timestamp through InjectionLog.matches.
                // The list above is updated before this check, so a repeated push still refreshes
                // the stored poll but is not shown again.
                if (injectionLogs.any { it.matches(injectionLog) }) return
                injectionLogs.add(injectionLog)
                // The analytics source is recorded only for injections that passed the duplicate
                // check.
                lastAnalyticsSource = "injection"
                lastAnalyticsSourceID = poll.id
                lastAnalyticsTime = timestamp

                displayInteraction(poll.id, simpleModule, options)
            }

            override fun injectRating(rating: Rating, options: InteractionOptions, timestamp: Long) {
                if (!isLiveMode) return
                if (options.hideAnswered && ratingAnswers.containsKey(rating.id)) return

                val index = ratings.indexOfFirst { it.id == rating.id }
                if (index in 0..<ratings.size) {
                    // The injected rating replaces the stored one, but its running totals (people,
                    // points, average, expoints) are carried over from the previous copy so that
                    // the aggregates are not reset.
                    val oldRating = ratings[index]
                    rating.totalPeople = oldRating.totalPeople
                    rating.totalPoints = oldRating.totalPoints
                    rating.averageRate = oldRating.averageRate
                    rating.expoints = oldRating.expoints
                    ratings[index] = rating
                } else {
                    ratings.add(rating)
                }

                val injectionLog = InjectionLog(rating.id, timestamp)
                if (injectionLogs.any { it.matches(injectionLog) }) return
                injectionLogs.add(injectionLog)
                lastAnalyticsSource = "injection"
                lastAnalyticsSourceID = rating.id
                lastAnalyticsTime = timestamp

                displayInteraction(rating.id, "rating", options)
            }

            override fun injectTrivia(triviaID: String, options: InteractionOptions, timestamp: Long) {
                if (!isLiveMode) return

                val injectionLog = InjectionLog(triviaID, timestamp)
                if (injectionLogs.any { it.matches(injectionLog) }) return
                injectionLogs.add(injectionLog)
                lastAnalyticsSource = "injection"
                lastAnalyticsSourceID = triviaID
                lastAnalyticsTime = timestamp

                displayInteraction(triviaID, "quiz", options)
            }

            override fun injectWiki(wiki: Wiki, options: InteractionOptions, timestamp: Long) {
                if (!isLiveMode) return

                val oldWikiIndex = wikis.indexOfFirst { it.id == wiki.id }
                if (oldWikiIndex in 0..<wikis.size) {
                    wikis[oldWikiIndex] = wiki
                } else {
                    wikis.add(wiki)
                }

                val injectionLog = InjectionLog(wiki.id, timestamp)
                if (injectionLogs.any { it.matches(injectionLog) }) return
                injectionLogs.add(injectionLog)
                lastAnalyticsSource = "injection"
                lastAnalyticsSourceID = wiki.id
                lastAnalyticsTime = timestamp

                displayInteraction(wiki.id, "wiki", options)
            }

            override fun injectProduct(product: Product, options: InteractionOptions, timestamp: Long) {
                if (!isLiveMode) return
                // Products without an ID are ignored, because both the lookup and the injection
                // log need one.
                val productId = product.id ?: return

                val oldProductIndex = products.indexOfFirst { it.id == productId }
                if (oldProductIndex in 0..<products.size) {
                    products[oldProductIndex] = product
                } else {
                    products.add(product)
                }

                val injectionLog = InjectionLog(productId, timestamp)
                if (injectionLogs.any { it.matches(injectionLog) }) return
                injectionLogs.add(injectionLog)
                lastAnalyticsSource = "injection"
                lastAnalyticsSourceID = product.id
                lastAnalyticsTime = timestamp

                displayInteraction(productId, "product", options)
            }

            override fun injectModule(simpleModule: String, options: InteractionOptions, timestamp: Long) {
                Log.d(this@ITGOverlayView.javaClass.simpleName, "inject module $simpleModule $options $timestamp")
                // Module injections are shown whether or not live mode is on, and they are not
                // logged or deduplicated. An empty ID is passed, and the module is named by
                // simpleModule.
                displayInteraction("", "module", options, simpleModule = simpleModule)
            }

            override fun didReceiveMessage(message: ChatMessage) {
                chatManager.addMessage(message)
            }
        }
    }
}
