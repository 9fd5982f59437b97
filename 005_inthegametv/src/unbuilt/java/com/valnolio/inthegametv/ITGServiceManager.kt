/*
 * Sends requests to a remote service and hands the results back through callbacks, with one call
 * for each operation. Each public method puts its arguments into a request-data object and wraps
 * that in a body object. Gson turns the body into JSON, which is sent as a text/plain request body
 * through the service returned by ITGService.create(devMode, serverPrefix). The call is enqueued,
 * so it returns at once, and the result arrives later as (body, null) on any HTTP response or
 * (null, throwable) on failure. Both fields are read on every call, so changing them affects only
 * requests made afterwards.
 */
package com.valnolio.inthegametv

import android.content.Context
import android.os.Build
import android.os.LocaleList
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ITGServiceManager {
    /**
     * Passed to ITGService.create on every request, together with devMode below.
     */
    var serverPrefix = "api2" // default
    var devMode = false // default

    /**
     * The request data takes broadcaster before channelId, the reverse of this method's parameter
     * order.
     */
    fun getChannelInfo(channelId: String, broadcaster: String, callback: ((info: StreamerInfo?, error: Throwable?) -> Unit )) {
        val dataObject = GetInfoRequestData(broadcaster, channelId)
        val body = GetInfoRequestBody(dataObject)
        val data = Gson().toJson(body)
        // The JSON text is sent with a text/plain media type, not application/json.
        val formBody = RequestBody.create(MediaType.parse("text/plain"), data)
        with(ITGService.create(devMode, serverPrefix)) {
            val response = getStreamerInfo(formBody)
            response.enqueue(object : Callback<StreamerInfo> {
                override fun onResponse(call: Call<StreamerInfo>, response: Response<StreamerInfo>) {
                    // Every HTTP response comes here, including error statuses. Retrofit's body()
                    // is null for an unsuccessful response, so the caller can receive (null, null)
                    // and must check both values.
                    callback(response.body(), null)
                }

                override fun onFailure(call: Call<StreamerInfo>, t: Throwable) {
                    // Reached when no usable response exists, for example a network or conversion
                    // error. The caller always gets a null result with the throwable.
                    callback(null, t)
                }
            })
        }
    }

    /**
     * The two optional fields may be null. Gson leaves null fields out of the JSON by default, so
     * they are simply absent from the body.
     */
    fun register(broadcaster: String, channelId: String, userBroadcasterForeignID:String?, userInitialName:String?, callback: ((user: User?, error: Throwable?) -> Unit )) {
        val dataObject = RegisterRequestData(broadcaster, channelId, userBroadcasterForeignID, userInitialName)
        val body = RegisterRequestBody(dataObject)
        val data = Gson().toJson(body)
        val formBody = RequestBody.create(MediaType.parse("text/plain"), data)
        with(ITGService.create(devMode, serverPrefix)) {
            // Register uses the same loginByToken call as login; only the body shape differs.
            val response = loginByToken(formBody)
            response.enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>, response: Response<User>) {
                    callback(response.body(), null)
                }

                override fun onFailure(call: Call<User>, t: Throwable) {
                    callback(null, t)
                }
            })
        }
    }

    /**
     * Same flow as register, but the body holds the token, broadcaster and channelId in that
     * order.
     */
    fun login(token: String, broadcaster: String, channelId: String, callback: ((user: User?, error: Throwable?) -> Unit )) {
        val dataObject = LoginRequestData(token, broadcaster, channelId)
        val body = LoginRequestBody(dataObject)
        val data = Gson().toJson(body)
        val formBody = RequestBody.create(MediaType.parse("text/plain"), data)
        with(ITGService.create(devMode, serverPrefix)) {
            val response = loginByToken(formBody)
            response.enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>, response: Response<User>) {
                    callback(response.body(), null)
                }

                override fun onFailure(call: Call<User>, t: Throwable) {
                    callback(null, t)
                }
            })
        }
    }

    /**
     * questionId goes only into the call's own argument, while the body carries the token,
     * broadcaster and channel.
     */
    fun getTriviaQuestion(questionId: String, token: String, channelId: String, broadcaster: String, callback: ((trivia: Trivia?, error: Throwable?) -> Unit )) {
        val dataObject = GetTriviaRequestData(token, broadcaster, channelId)
        val body = GetTriviaRequestBody(dataObject)
        val data = Gson().toJson(body)
        val formBody = RequestBody.create(MediaType.parse("text/plain"), data)
        with(ITGService.create(devMode, serverPrefix)) {
            val response = getTriviaQuestion(questionId, formBody)
            response.enqueue(object : Callback<Trivia> {
                override fun onResponse(call: Call<Trivia>, response: Response<Trivia>) {
                    callback(response.body(), null)
                }

                override fun onFailure(call: Call<Trivia>, t: Throwable) {
                    callback(null, t)
                }
            })
        }
    }

    /**
     * pollId is passed to the call separately; the chosen answer string travels in the body after
     * broadcaster, channelId and token.
     */
    fun answerPoll(token: String, channelId: String, broadcaster: String, pollId: String, answer: String, callback: ((answerResponse: AnswerPollResponse?, error: Throwable?) -> Unit )) {
        val dataObject = AnswerPollRequestData(broadcaster, channelId, token, answer)
        val body = AnswerPollRequestBody(dataObject)
        val data = Gson().toJson(body)
        val formBody = RequestBody.create(MediaType.parse("text/plain"), data)
        with(ITGService.create(devMode, serverPrefix)) {
            val response = answerPoll(pollId, formBody)
            response.enqueue(object : Callback<AnswerPollResponse> {
                override fun onResponse(call: Call<AnswerPollResponse>, response: Response<AnswerPollResponse>) {
                    callback(response.body(), null)
                }

                override fun onFailure(call: Call<AnswerPollResponse>, t: Throwable) {
                    callback(null, t)
                }
            })
        }
    }

    /**
     * Same flow as answerPoll, but the answer is an Int and the response is an
     * AnswerRatingResponse.
     */
    fun answerRating(token: String, channelId: String, broadcaster: String, pollId: String, answer: Int, callback: ((answerResponse: AnswerRatingResponse?, error: Throwable?) -> Unit )) {
        val dataObject = AnswerRatingRequestData(broadcaster, channelId, token, answer)
        val body = AnswerRatingRequestBody(dataObject)
        val data = Gson().toJson(body)
        val formBody = RequestBody.create(MediaType.parse("text/plain"), data)
        with(ITGService.create(devMode, serverPrefix)) {
            val response = answerRating(pollId, formBody)
            response.enqueue(object : Callback<AnswerRatingResponse> {
                override fun onResponse(call: Call<AnswerRatingResponse>, response: Response<AnswerRatingResponse>) {
                    callback(response.body(), null)
                }

                override fun onFailure(call: Call<AnswerRatingResponse>, t: Throwable) {
                    callback(null, t)
                }
            })
        }
    }


    fun answerTrivia(token: String, channelId: String, broadcaster: String, pollId: String, answer: String, callback: ((answerResponse: AnswerTriviaResponse?, error: Throwable?) -> Unit )) {
        // The fourth field is always null here, so with Gson's defaults it never appears in the
        // JSON.
        val dataObject =  AnswerTriviaRequestData(broadcaster, channelId, token, null, answer)
        val body = AnswerTriviaRequestBody(dataObject)
        val data = Gson().toJson(body)
        val formBody = RequestBody.create(MediaType.parse("text/plain"), data)
        with(ITGService.create(devMode, serverPrefix)) {
            val response = answerTrivia(pollId, formBody)
            response.enqueue(object : Callback<AnswerTriviaResponse> {
                override fun onResponse(call: Call<AnswerTriviaResponse>, response: Response<AnswerTriviaResponse>) {
                    callback(response.body(), null)
                }

                override fun onFailure(call: Call<AnswerTriviaResponse>, t: Throwable) {
                    callback(null, t)
                }
            })
        }
    }


    /**
     * Sends a single analytics event and gives no result to the caller, so errors are not
     * reported.
     */
    fun analytics(context: Context, token: String, streamer: String, broadcaster: String, module: String, submodule: String?, engaged: Boolean) {

        // On API 24 and above, the country of the first configured locale decides this value. For
        // example, he-IL gives "IL" and en-GB stays "US". Below API 24, or with an empty locale
        // list, it is always "US".
        var language = "US"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val config = context.resources.configuration
            val locales: LocaleList = config.locales
            if (!locales.isEmpty) {
                val currentLocale = locales.get(0)
                if (currentLocale.country == "IL") {
                    language = "IL"
                }
            }
        }

        var deviceModel = "AndroidTV"
        // Any model name that contains "AFT" is reported as FireTV; every other model stays
        // AndroidTV.
        if(Build.MODEL.contains("AFT"))
        {
            deviceModel = "FireTV"
        }
        // Wall-clock time in milliseconds since the epoch, taken when the event is built.
        val atTimestamp = System.currentTimeMillis()
        // The arguments are positional: language first, device model fourth, timestamp sixth, then
        // module, submodule, streamer, a null, engaged and a final true. All other values are the
        // same for every event.
        val event = AnalyticsEvent(
            language,
            "en-US",
            "SmartTV",
            deviceModel,
            "",
            atTimestamp,
            module,
            submodule,
            streamer,
            null,
            engaged,
        true)
        // The request takes a list, but this method always sends exactly one event.
        val eventsList = ArrayList<AnalyticsEvent>()
        eventsList.add(event)
        // Unlike the other requests, this body holds no channelId; it carries the event list,
        // broadcaster and token.
        val requestData = AnalyticsRequestData(eventsList, broadcaster, token)
        val requestBody = AnalyticsRequestBody(requestData)
        val data = Gson().toJson(requestBody)
        val formBody = RequestBody.create(MediaType.parse("text/plain"), data)
        with(ITGService.create(devMode, serverPrefix)) {
            val response = analytics(formBody)
            // Fire-and-forget: the result of the analytics call is ignored
            response.enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                }
            })
        }
    }

}
