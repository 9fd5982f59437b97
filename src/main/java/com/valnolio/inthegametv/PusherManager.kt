/*
 * Connects to a Pusher channel and passes its events to a PusherListener. connect builds a client
 * from an ITGEnvironment, subscribes to one channel and binds one handler per event name. Each
 * handler parses the event's JSON with org.json and Gson. Injection handlers drop events whose
 * smartTV flag is not true, build InteractionOptions from a shared set of keys and pass the result
 * on. Delivery happens either through a main-looper Handler after injectionDelay seconds, or
 * through the Activity held in context when no delay is set. Set context, listener and
 * injectionDelay before events arrive, because the handlers read them only when an event comes in
 * or a callback runs.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.Channel
import com.pusher.client.channel.PusherEvent
import com.valnolio.inthegametv.network.ChatMessage
import com.valnolio.inthegametv.network.Conditional
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.Injection
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionWin
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.Rating
import com.valnolio.inthegametv.network.Wiki
import org.json.JSONObject

/**
 * Holds at most one client and one channel at a time; isClosed reports whether both exist, and
 * close drops them.
 */
class PusherManager {

    /**
     * Only an Activity is used. Undelayed callbacks run through Activity.runOnUiThread, so with
     * any other Context, or null, those callbacks are silently skipped. Delayed callbacks do not
     * depend on it.
     */
    var context: Context? = null
    /**
     * Delay in whole seconds. Null means immediate delivery on the UI thread; for example, 3
     * becomes a postDelayed of 3000 ms. Stop-poll, refresh and chat-message events ignore it.
     */
    var injectionDelay: Int? = null
    var pusher: Pusher? = null
    var channel: Channel? = null
    /**
     * Read inside each dispatched callback, so whichever listener is set when the callback
     * actually runs is the one notified; if it is null, the call is dropped.
     */
    var listener: PusherListener? = null

    /**
     * Every call the handlers make on this interface goes through either a Handler on the main
     * looper or runOnUiThread, so implementations are invoked on the main thread.
     */
    interface PusherListener {
        fun refreshData()
        fun handlePredictionWin(result: PredictionWin)
        fun stopPoll(pollID: String)
        fun updateInfo(polls: List<Poll>?, ratings: List<Rating>?, predictions: List<Poll>?, lastInjection: Injection?)
        fun injectPoll(poll: Poll, options: InteractionOptions, timestamp: Long)
        fun injectRating(rating: Rating, options: InteractionOptions, timestamp: Long)
        fun injectModule(simpleModule: String, options: InteractionOptions, timestamp: Long)
        fun injectTrivia(triviaID: String, options: InteractionOptions, timestamp: Long)
        fun injectWiki(wiki: Wiki, options: InteractionOptions, timestamp: Long)
        fun injectProduct(product: Product, options: InteractionOptions, timestamp: Long)
        fun didReceiveMessage(message: ChatMessage)
    }

    /**
     * Builds a client from the environment's key and cluster and connects it. It then subscribes
     * to the channel named CH_ followed by channelID and binds the event handlers to it.
     */
    fun connect(channelID: String, broadcaster: String, environment: ITGEnvironment) {
        val options = PusherOptions()
        options.setCluster(environment.pusherCluster)
        // A custom host switches to a plain WebSocket without TLS on pusherPort, falling back to
        // 80 when that is null; without a host, only the cluster setting applies.
        environment.pusherHost?.let { options.setHost(it).setWsPort(environment.pusherPort ?: 80).setUseTLS(false) }
        pusher = Pusher(environment.pusherKey, options)
        pusher?.connect()

        channel = pusher?.subscribe("CH_$channelID")

        registerEvents()
    }

    /**
     * True when either the client or the channel is missing, for example before connect or after
     * close.
     */
    fun isClosed(): Boolean {
        return pusher == null || channel == null
    }

    /**
     * Disconnects and clears both references, so isClosed returns true until connect is called
     * again.
     */
    fun close() {
        pusher?.disconnect()
        pusher = null
        channel = null
    }

    /**
     * Binds one handler per event name on the current channel. Most handlers share one dispatch
     * rule: delayed by injectionDelay, or otherwise posted to the Activity's UI thread.
     */
    private fun registerEvents() {
        Log.d(javaClass.simpleName, "registerEvents $channel")
        // If subscribe produced no channel, nothing is bound and no events will reach the
        // listener.
        if (null == channel) return

        // inject poll
        channel?.bind(INJECT_POLL_KEY) { event ->
            Log.d("PUSHER", "injectPoll")
            println(event.data)
            Log.d("ITG", "Injecting poll")
            // The JSONObject constructor throws JSONException on a malformed payload, so a
            // non-JSON event never reaches the listener.
            val json = JSONObject(event.data)

            @Suppress("SENSELESS_COMPARISON")
            val pollJson = json.optJSONObject(POLL_KEY)?.toString()
            if (pollJson != null) {
                val gson = Gson()
                // The nested poll object is turned back into a string and parsed by Gson into a
                // Poll; a null result drops the event.
                val poll = gson.fromJson(pollJson, Poll::class.java) ?: return@bind

                val smartTV = json.optBoolean(SMART_TV_KEY)
                // optBoolean returns false when smartTV is absent, so only events explicitly
                // flagged for smart TVs are shown.
                if (!smartTV) return@bind

                val hideAnswered = json.optBoolean(ONCE_PER_USER_KEY)
                val autoClose = json.optBoolean(CLOSE_POST_INTERACTION_KEY)
                // Missing keys fall back to defaults: 30 for timeToStay, and 0 for feedbackTime
                // and starting_time, because optInt and optLong return their default values.
                val time = json.optInt(TIME_TO_STAY_KEY, 30)
                val feedbackTime = json.optLong(FEEDBACK_TIME_KEY)

                // Options are passed by position: stay time, a fixed false, auto close, hide
                // answered, feedback time, then the optional conditional.
                val options = InteractionOptions(time, false, autoClose, hideAnswered, feedbackTime, json.optConditional())
                val timestamp = json.optLong(STARTING_TIME_KEY)

                // With a delay, a Handler on the main looper posts the call injectionDelay times
                // 1000 ms later; for example, 5 gives 5000 ms. The poll, options and timestamp are
                // captured now, but the listener is read only when the call fires.
                if (injectionDelay != null) {
                    val handler = Handler(Looper.getMainLooper())
                    val runnable = Runnable { listener?.injectPoll(poll, options, timestamp) }
                    handler.postDelayed(runnable, injectionDelay!!.toLong() * 1000)
                } else {
                    (context as? Activity)?.runOnUiThread {
                        listener?.injectPoll(poll, options, timestamp)
                    }
                }
            }
        }

        // inject rating
        channel?.bind(INJECT_RATING_KEY) { event ->
            Log.d("ITG", "Injecting rating")
            // Follows the poll handler: it parses the nested rating object, requires smartTV,
            // builds the same options and dispatches under the same delay rule.
            val json = JSONObject(event.data)

            val ratingJson = json.optJSONObject(RATING_KEY)?.toString()
            if (ratingJson != null) {
                val gson = Gson()
                val rating = gson.fromJson(ratingJson, Rating::class.java) ?: return@bind

                val smartTV = json.optBoolean(SMART_TV_KEY)
                if (!smartTV) return@bind

                val hideAnswered = json.optBoolean(ONCE_PER_USER_KEY)
                val autoClose = json.optBoolean(CLOSE_POST_INTERACTION_KEY)
                val time = json.optInt(TIME_TO_STAY_KEY, 30)
                val feedbackTime = json.optLong(FEEDBACK_TIME_KEY)

                val options = InteractionOptions(time, false, autoClose, hideAnswered, feedbackTime, json.optConditional())
                val timestamp = json.optLong(STARTING_TIME_KEY)

                if (injectionDelay != null) {
                    val handler = Handler(Looper.getMainLooper())
                    val runnable = Runnable { listener?.injectRating(rating, options, timestamp) }
                    handler.postDelayed(runnable, injectionDelay!!.toLong() * 1000)
                } else {
                    (context as? Activity)?.runOnUiThread {
                        listener?.injectRating(rating, options, timestamp)
                    }
                }
            }
        }

        channel?.bind(INJECT_QUIZ_KEY) { event ->
            Log.d("ITG", "Injecting trivia")
            val json = JSONObject(event.data)

            // optString returns an empty string when id is missing, so the listener may receive an
            // empty trivia ID; there is no nested object to parse here.
            val triviaID = json.optString(ID_KEY)

            val smartTV = json.optBoolean(SMART_TV_KEY)
            if (!smartTV) return@bind

            val hideAnswered = json.optBoolean(ONCE_PER_USER_KEY)
            val autoClose = json.optBoolean(CLOSE_POST_INTERACTION_KEY)
            val time = json.optInt(TIME_TO_STAY_KEY, 30)
            val feedbackTime = json.optLong(FEEDBACK_TIME_KEY)

            val options = InteractionOptions(time, false, autoClose, hideAnswered, feedbackTime, json.optConditional())
            val timestamp = json.optLong(STARTING_TIME_KEY)

            if (injectionDelay != null) {
                val handler = Handler(Looper.getMainLooper())
                val runnable = Runnable { listener?.injectTrivia(triviaID, options, timestamp) }
                handler.postDelayed(runnable, injectionDelay!!.toLong() * 1000)
            } else {
                (context as? Activity)?.runOnUiThread {
                    listener?.injectTrivia(triviaID, options, timestamp)
                }
            }
        }

        // inject wiki
        channel?.bind(INJECT_WIKI_KEY) { event ->
            Log.d("ITG", "Injecting wiki")
            val json = JSONObject(event.data)

            @Suppress("SENSELESS_COMPARISON")
            val wikiJson = json.optJSONObject(WIKI_KEY)?.toString()
            if (wikiJson != null) {
                val gson = Gson()
                val wiki = gson.fromJson(wikiJson, Wiki::class.java) ?: return@bind

                val smartTV = json.optBoolean(SMART_TV_KEY)
                if (!smartTV) return@bind

                val autoClose = json.optBoolean(CLOSE_POST_INTERACTION_KEY)
                val time = json.optInt(TIME_TO_STAY_KEY, 30)
                val feedbackTime = json.optLong(FEEDBACK_TIME_KEY)

                // For wiki injections the hide-answered option is fixed to false, and
                // once_per_user is not read.
                val options = InteractionOptions(time, false, autoClose, false, feedbackTime, json.optConditional())
                val timestamp = json.optLong(STARTING_TIME_KEY)

                if (injectionDelay != null) {
                    val handler = Handler(Looper.getMainLooper())
                    val runnable = Runnable { listener?.injectWiki(wiki, options, timestamp) }
                    handler.postDelayed(runnable, injectionDelay!!.toLong() * 1000)
                } else {
                    (context as? Activity)?.runOnUiThread {
                        listener?.injectWiki(wiki, options, timestamp)
                    }
                }
            }
        }

        // update streamer info
        channel?.bind(STREAMER_INFO_KEY) { event ->
            val json = JSONObject(event.data)
            @Suppress("SENSELESS_COMPARISON")
            val streamerJson = json.optJSONObject(STREAMER_INFO_KEY)
            // The event name and the payload key are both streamerInfo, so the data sits one level
            // down under the same name.
            if (streamerJson != null) {
                // Each section is optional; an absent array or object stays null rather than
                // becoming an empty list.
                val pollsJson = streamerJson.optJSONArray(POLLS_KEY)?.toString()
                val ratingsJson = streamerJson.optJSONArray(RATINGS_KEY)?.toString()
                val predictionsJson = streamerJson.optJSONArray(PREDICTIONS_KEY)?.toString()
                val lastInjectionJson = streamerJson.optJSONObject(LAST_INJECTION_KEY)?.toString()

                var polls: List<Poll>? = null
                var ratings: List<Rating>? = null
                var predictions: List<Poll>? = null
                var lastInjection: Injection? = null

                val gson = Gson()

                if (pollsJson != null) {
                    // TypeToken keeps the generic element type, so Gson builds Poll objects rather
                    // than untyped maps.
                    val pollsType = object : TypeToken<List<Poll>>() {}.type
                    polls = gson.fromJson(pollsJson, pollsType)
                }

                if (ratingsJson != null) {
                    val ratingsType = object : TypeToken<List<Rating>>() {}.type
                    ratings = gson.fromJson(ratingsJson, ratingsType)
                }

                if (predictionsJson != null) {
                    val predictionsType = object : TypeToken<List<Poll>>() {}.type
                    predictions = gson.fromJson(predictionsJson, predictionsType)
                }

                if (lastInjectionJson != null) {
                    val lastInjectionType = object : TypeToken<Injection>() {}.type
                    lastInjection = gson.fromJson(lastInjectionJson, lastInjectionType)
                }

                // The listener is told only when at least one section parsed, so a payload with
                // none of the four keys is ignored. Sections that are still null are passed
                // through unchanged.
                if (polls != null || ratings != null || predictions != null || lastInjection != null) {
                    if (injectionDelay != null) {
                        val handler = Handler(Looper.getMainLooper())
                        val runnable =
                            Runnable { listener?.updateInfo(polls, ratings, predictions, lastInjection) }
                        handler.postDelayed(runnable, injectionDelay!!.toLong() * 1000)
                    } else {
                        (context as? Activity)?.runOnUiThread {
                            listener?.updateInfo(polls, ratings, predictions, lastInjection)
                        }
                    }
                }
            }
        }

        channel?.bind(STOP_POLL_KEY) { event ->
            val json = JSONObject(event.data)
            // The ID is read from poll._id.$id. It is null only when poll or _id is absent,
            // because optString returns an empty string for a missing $id.
            val pollID = json.optJSONObject(POLL_KEY)
                ?.optJSONObject(OBJECT_ID_KEY)?.optString(POLL_ID_KEY)

            // Stop requests skip injectionDelay and go straight to the UI thread.
            if (pollID != null) {
                (context as? Activity)?.runOnUiThread {
                    listener?.stopPoll(pollID)
                }
            }
        }

        channel?.bind(POLL_WIN_KEY) { event ->
            val json = JSONObject(event.data)

            val gson = Gson()
            // The whole payload is parsed as a PredictionWin first. Its pollID is then overwritten
            // from the nested poll._id.$id path, and without that path the win is dropped.
            val win = gson.fromJson(json.toString(), PredictionWin::class.java) ?: return@bind

            val pollID = json.optJSONObject(POLL_KEY)
                ?.optJSONObject(OBJECT_ID_KEY)?.optString(POLL_ID_KEY)
            if (pollID != null) {
                win.pollID = pollID
                if (injectionDelay != null) {
                    val handler = Handler(Looper.getMainLooper())
                    val runnable = Runnable { listener?.handlePredictionWin(win) }
                    handler.postDelayed(runnable, injectionDelay!!.toLong() * 1000)
                } else {
                    (context as? Activity)?.runOnUiThread {
                        listener?.handlePredictionWin(win)
                    }
                }
            }
        }

        channel?.bind(INJECT_PRODUCT_KEY) { event ->
            Log.d("ITG", "Injecting product")
            val json = JSONObject(event.data)

            @Suppress("SENSELESS_COMPARISON")
            val productJson = json.optJSONObject(PRODUCT_KEY)?.toString()
            if (productJson != null) {
                val gson = Gson()
                // Follows the wiki pattern: a nested product object, smartTV required, and hide
                // answered fixed to false.
                val product = gson.fromJson(productJson, Product::class.java) ?: return@bind

                val smartTV = json.optBoolean(SMART_TV_KEY)
                if (!smartTV) return@bind

                val autoClose = json.optBoolean(CLOSE_POST_INTERACTION_KEY)
                val time = json.optInt(TIME_TO_STAY_KEY, 30)
                val feedbackTime = json.optLong(FEEDBACK_TIME_KEY)

                val options = InteractionOptions(time, false, autoClose, false, feedbackTime, json.optConditional())
                val timestamp = json.optLong(STARTING_TIME_KEY)

                if (injectionDelay != null) {
                    val handler = Handler(Looper.getMainLooper())
                    val runnable = Runnable { listener?.injectProduct(product, options, timestamp) }
                    handler.postDelayed(runnable, injectionDelay!!.toLong() * 1000)
                } else {
                    (context as? Activity)?.runOnUiThread {
                        listener?.injectProduct(product, options, timestamp)
                    }
                }
            }
        }

        // Refresh carries no data; the payload is ignored and the call is never delayed.
        channel?.bind(INITIATE_REFRESH_KEY) { event ->
            (context as? Activity)?.runOnUiThread {
                listener?.refreshData();
            }
        }

        // The account, leaderboard, chat and shop events all share onInjectModule. Only the
        // payload's module field is passed on, not the event name.
        channel?.bind(INJECT_ACCOUNT_KEY) { event ->
            Log.d(javaClass.simpleName, "inject account $event")
            onInjectModule(event);
        }

        channel?.bind(INJECT_LEADERBOARD_KEY) { event ->
            Log.d(javaClass.simpleName, "inject leaderboard $event")
            onInjectModule(event);
        }

        channel?.bind(INJECT_CHAT_KEY) { event ->
            Log.d(javaClass.simpleName, "inject chat $event")
            onInjectModule(event);
        }

        channel?.bind(INJECT_SHOP_KEY) { event ->
            Log.d(javaClass.simpleName, "inject shop $event")
            onInjectModule(event);
        }

        // chat message
        channel?.bind(CHAT_MESSAGE_KEY) { event ->
            Log.d("ITG", "Received chat message")
            // Chat messages go straight to the UI thread, whatever injectionDelay is set to.
            val json = JSONObject(event.data)

            @Suppress("SENSELESS_COMPARISON")
            val content = json.optString(MESSAGE_KEY) ?: return@bind
            val author = json.optString(USERNAME_KEY) ?: GUEST_KEY
            val userID = json.optString(USER_ID_KEY)
            val image = json.optString(AVATAR_KEY)
            val messageID = json.optString(ID_KEY)
            val approved = json.optBoolean(APPROVED_KEY)

            // The timestamp is the local receive time in epoch milliseconds, not a value from the
            // payload; the fourth ChatMessage argument is always null here.
            val timestamp = System.currentTimeMillis()
            val message = ChatMessage(messageID, content, author, null, userID, image, approved, timestamp)

            (context as? Activity)?.runOnUiThread {
                listener?.didReceiveMessage(message)
            }
        }
    }

    /**
     * Reads the module string, requires smartTV and builds options with the same defaults as the
     * poll handler. It then dispatches injectModule under the shared delay rule.
     */
    private fun onInjectModule(event: PusherEvent) {
        val json = JSONObject(event.data)

        // A missing module key gives an empty string, which is still passed on when smartTV is
        // set.
        json.optString(MODULE_KEY)?.let {
            val smartTV = json.optBoolean(SMART_TV_KEY)
            // return@let leaves only this block, which is the whole function body, so nothing is
            // dispatched.
            if (!smartTV) return@let;

            val hideAnswered = json.optBoolean(ONCE_PER_USER_KEY)
            val autoClose = json.optBoolean(CLOSE_POST_INTERACTION_KEY)
            val time = json.optInt(TIME_TO_STAY_KEY, 30)
            val feedbackTime = json.optLong(FEEDBACK_TIME_KEY)

            val options = InteractionOptions(time, false, autoClose, hideAnswered, feedbackTime, json.optConditional())
            val timestamp = json.optLong(STARTING_TIME_KEY)

            if (injectionDelay != null) {
                val handler = Handler(Looper.getMainLooper())
                // it is the module string from the enclosing let, captured for the delayed call.
                val runnable = Runnable { listener?.injectModule(it, options, timestamp) }
                handler.postDelayed(runnable, injectionDelay!!.toLong() * 1000)
            } else {
                (context as? Activity)?.runOnUiThread {
                    listener?.injectModule(it, options, timestamp)
                }
            }
        }
    }

    /**
     * Returns null when the conditional key is absent. Otherwise the value's string form is parsed
     * by Gson into a Conditional, so a JSON null value becomes the text null and Gson returns
     * null.
     */
    private fun JSONObject.optConditional(): Conditional? {
        val gson = Gson()
        return if (has(CONDITIONAL_KEY)) {
            gson.fromJson(opt(CONDITIONAL_KEY)?.toString(), Conditional::class.java)
        } else {
            null
        }
    }

    /**
     * These are the field names read from payloads and the event names passed to bind; changing
     * one changes which server messages match.
     */
    companion object {
        // Dynamic keys
        private const val SMART_TV_KEY = "smartTV"
        private const val CLOSE_POST_INTERACTION_KEY = "close_post_interaction"
        private const val TIME_TO_STAY_KEY = "timeToStay"
        private const val FEEDBACK_TIME_KEY = "feedbackTime"
        private const val STARTING_TIME_KEY = "starting_time"
        private const val ONCE_PER_USER_KEY = "once_per_user"

        private const val POLL_KEY = "poll"
        private const val RATING_KEY = "rating"
        private const val ID_KEY = "id"

        private const val OBJECT_ID_KEY = "_id"
        /**
         * The dollar sign is escaped so Kotlin keeps it literally instead of reading it as a
         * string template.
         */
        private const val POLL_ID_KEY = "\$id"

        private const val WIKI_KEY = "wiki"
        private const val PRODUCT_KEY = "product"

        // Event names and streamer info keys
        private const val POLL_WIN_KEY = "pollWin"
        private const val STOP_POLL_KEY = "stop_poll"
        private const val STREAMER_INFO_KEY = "streamerInfo"
        private const val POLLS_KEY = "polls"
        private const val RATINGS_KEY = "ratings"
        private const val PREDICTIONS_KEY = "predictions"
        private const val LAST_INJECTION_KEY = "lastInjection"

        private const val INJECT_POLL_KEY = "injectPoll"
        private const val INJECT_WIKI_KEY = "injectWiki"
        private const val INJECT_QUIZ_KEY = "injectQuiz"
        private const val INJECT_RATING_KEY = "injectRating"
        private const val INJECT_PRODUCT_KEY = "injectProduct"
        private const val INITIATE_REFRESH_KEY = "initiateRefresh"

        private const val CHAT_MESSAGE_KEY = "chatMessage"
        private const val MESSAGE_KEY = "message"
        private const val USERNAME_KEY = "username"
        private const val GUEST_KEY = "Guest"
        private const val USER_ID_KEY = "userId"
        private const val AVATAR_KEY = "avatar"
        private const val APPROVED_KEY = "approved"

        private const val CONDITIONAL_KEY = "conditional"
        private const val MODULE_KEY = "module"
        private const val INJECT_ACCOUNT_KEY = "injectAccount"
        private const val INJECT_LEADERBOARD_KEY = "injectLeaderboard"
        private const val INJECT_CHAT_KEY = "injectChat"
        private const val INJECT_SHOP_KEY = "injectShop"
    }
}
