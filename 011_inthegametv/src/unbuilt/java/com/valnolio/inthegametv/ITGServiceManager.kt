/*
 * Sends the app's requests to the ITG backend and hands the replies back through callbacks. Each
 * method builds a request object, turns it into JSON with a new Gson, wraps that string in a
 * text/plain body, gets a fresh service from ITGService.create() and enqueues the call, so the
 * caller is never blocked. The class holds no state, so later trivia, answer and analytics calls
 * take the token and broadcaster as arguments every time. Replies come back as a (value, error)
 * pair, except for analytics, which only logs the outcome.
 */
package com.valnolio.inthegametv

import android.content.Context
import android.os.Build
import android.util.Log

import com.google.gson.Gson

import kotlin.collections.arrayListOf

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ITGServiceManager {

    // ENDPOINTS

    fun getChannelInfo(channelId: String, broadcaster: String, callback: (streamer: StreamerInfo?, error: Throwable?) -> Unit) {
        // The body nests the broadcaster and channel id inside a data envelope, and its JSON is
        // sent with a text/plain media type, as in every method here.
        val getInfoRequestBody = GetInfoRequestBody(GetInfoRequestData(broadcaster, channelId))
        val rbQuery = RequestBody.create(MediaType.parse("text/plain"), Gson().toJson(getInfoRequestBody))
        val service = ITGService.create()
        val call: Call<StreamerInfo> = service.getStreamerInfo(rbQuery)
        call.enqueue(object : Callback<StreamerInfo> {
            override fun onResponse(call: Call<StreamerInfo>, response: Response<StreamerInfo>) {
                // Retrofit's body() is null when the status is not 2xx, so an HTTP error reaches
                // the caller as (null, null) rather than as an error, and callers have to handle
                // both values being null.
                callback(response.body(), null)
            }

            // Network failures, timeouts and replies that cannot be converted to StreamerInfo all
            // arrive here and reach the caller as (null, throwable).
            override fun onFailure(call: Call<StreamerInfo>, t: Throwable) {
                callback(null, t)
            }
        })
    }

    // LOGIN

    fun register(broadcaster: String, callback: (user: User?, error: Throwable?) -> Unit) {
        // Registration sends only the broadcaster and no token.
        val body = RegisterRequestBody(RegisterRequestData(broadcaster))
        val bodyStr = RequestBody.create(MediaType.parse("text/plain"), Gson().toJson(body))
        val service = ITGService.create()
        // Uses the same loginByToken service call as login; only the body differs.
        val call: Call<User> = service.loginByToken(bodyStr)
        call.enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {
                callback(response.body(), null)
            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                callback(null, t)
            }
        })
    }

    fun login(token: String, broadcaster: String, callback: (user: User?, error: Throwable?) -> Unit) {
        val tokenStr = LoginRequestBody(LoginRequestData(token, broadcaster))
        val rbQuery = RequestBody.create(MediaType.parse("text/plain"), Gson().toJson(tokenStr))
        val service = ITGService.create()
        val call: Call<User> = service.loginByToken(rbQuery)
        call.enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {
                callback(response.body(), null)
            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                callback(null, t)
            }
        })
    }

    // TRIVIA

    fun getTriviaQuestion(questionId: String, token: String, broadcaster: String, callback: (trivia: Trivia?, error: Throwable?) -> Unit) {
        // Reuses the login body to carry the token and broadcaster, while the question id goes to
        // the service as its own argument rather than inside the JSON.
        val tokenStr = LoginRequestBody(LoginRequestData(token, broadcaster))
        val rbQuery = RequestBody.create(MediaType.parse("text/plain"), Gson().toJson(tokenStr))
        val service = ITGService.create()
        val call: Call<Trivia> = service.getTriviaQuestion(questionId, rbQuery)
        call.enqueue(object : Callback<Trivia> {
            override fun onResponse(call: Call<Trivia>, response: Response<Trivia>) {
                callback(response.body(), null)
            }

            override fun onFailure(call: Call<Trivia>, t: Throwable) {
                callback(null, t)
            }
        })
    }

    // ANSWER

    fun answerPoll(token: String, channelId: String, broadcaster: String, pollId: String, answer: String, callback: (answerPollResponse: AnswerPollResponse?, error: Throwable?) -> Unit) {
        // The data fields are ordered broadcaster, channel id, token, answer, and the poll id
        // stays outside the JSON as a separate service argument.
        val answerPollRequest = AnswerPollRequestBody(AnswerPollRequestData(broadcaster, channelId, token, answer))
        val rbQuery = RequestBody.create(MediaType.parse("text/plain"), Gson().toJson(answerPollRequest))
        val service = ITGService.create()
        val call: Call<AnswerPollResponse> = service.answerPoll(pollId, rbQuery)
        call.enqueue(object : Callback<AnswerPollResponse> {
            override fun onResponse(call: Call<AnswerPollResponse>, response: Response<AnswerPollResponse>) {
                callback(response.body(), null)
            }

            override fun onFailure(call: Call<AnswerPollResponse>, t: Throwable) {
                callback(null, t)
            }
        })
    }

    fun answerRating(token: String, channelId: String, broadcaster: String, pollId: String, answer: Int, callback: (answerRatingResponse: AnswerRatingResponse?, error: Throwable?) -> Unit) {
        // Built the same way as answerPoll, but the answer is an Int, so Gson writes it as a JSON
        // number instead of a string.
        val answerPollRequest = AnswerRatingRequestBody(AnswerRatingRequestData(broadcaster, channelId, token, answer))
        val rbQuery = RequestBody.create(MediaType.parse("text/plain"), Gson().toJson(answerPollRequest))
        val service = ITGService.create()
        val call: Call<AnswerRatingResponse> = service.answerRating(pollId, rbQuery)
        call.enqueue(object : Callback<AnswerRatingResponse> {
            override fun onResponse(call: Call<AnswerRatingResponse>, response: Response<AnswerRatingResponse>) {
                callback(response.body(), null)
            }

            override fun onFailure(call: Call<AnswerRatingResponse>, t: Throwable) {
                callback(null, t)
            }
        })
    }

    fun answerTrivia(token: String, channelId: String, broadcaster: String, pollId: String, answer: String, callback: (answerTriviaResponse: AnswerTriviaResponse?, error: Throwable?) -> Unit) {
        // The fourth data field is always null here, and a default Gson leaves null fields out, so
        // that key is absent from the sent JSON.
        val answerPollRequest = AnswerTriviaRequestBody(AnswerTriviaRequestData(broadcaster, channelId, token, null, answer))
        val rbQuery = RequestBody.create(MediaType.parse("text/plain"), Gson().toJson(answerPollRequest))
        val service = ITGService.create()
        val call: Call<AnswerTriviaResponse> = service.answerTrivia(pollId, rbQuery)
        call.enqueue(object : Callback<AnswerTriviaResponse> {
            override fun onResponse(call: Call<AnswerTriviaResponse>, response: Response<AnswerTriviaResponse>) {
                callback(response.body(), null)
            }

            override fun onFailure(call: Call<AnswerTriviaResponse>, t: Throwable) {
                callback(null, t)
            }
        })
    }

    // ANALYTICS

    fun analytics(context: Context, token: String, streamer: String, broadcaster: String, module: String, submodule: String?, engaged: Boolean) {
        // Region is "IL" only when the first configured locale is Israeli, otherwise "US"
        val countryCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The locales list exists only from API 24 (N), so on older versions the outer branch
            // always yields "US".
            val locales = context.resources.configuration.locales
            if (locales.size() > 0) {
                // Only the first locale counts: a list ordered GB then IL gives "US".
                if (locales[0].country == "IL") {
                    "IL"
                } else {
                    "US"
                }
            } else {
                "US"
            }
        } else {
            "US"
        }

        // Matches "AFT" anywhere in the model string, so a model such as "XAFT1" is reported as
        // "FireTV" and every other model as "AndroidTV".
        val platformStr = if (Build.MODEL.contains("AFT")) "FireTV" else "AndroidTV"
        // The language is fixed to "en-US" and the device type to "SmartTV" whatever the locale,
        // and the timestamp is the send time in epoch milliseconds.
        val event = AnalyticsEvent(countryCode,
                                    "en-US",
                                    "SmartTV",
                                    platformStr,
                                "",
                                    System.currentTimeMillis(),
                                    module,
                                    submodule,
                                    streamer,
                                    null,
                                    engaged,
                                    true)

        // Each call sends exactly one event, wrapped in a single-item list.
        val requestData = AnalyticsRequestData(arrayListOf(event), broadcaster, token)
        val requestBody = AnalyticsRequestBody(requestData)
        val rbQuery = RequestBody.create(MediaType.parse("text/plain"), Gson().toJson(requestBody))
        val service = ITGService.create()
        val call: Call<AnalyticsResponse> = service.analytics(rbQuery)
        // Nothing is reported back to the caller, and the result is only written to the log.
        call.enqueue(object : Callback<AnalyticsResponse> {
            override fun onResponse(call: Call<AnalyticsResponse>, response: Response<AnalyticsResponse>) {
                // Success needs both HTTP 200 and a body status of "success". For example, 201
                // with "success" logs "Failed: 201", and 200 with "error" logs "Failed: error".
                if (response.code() == 200 && response.body()?.status == "success") {
                    Log.i("Analytics", "Sent event: " + module)
                } else {
                    if (response.code() == 200) {
                        // A 200 reply with no body, or one with no status, logs "Failed: -".
                        Log.e("Analytics", "Failed: " + (response.body()?.status ?: "-"))
                    } else {
                        Log.e("Analytics", "Failed: " + response.code())
                    }
                }
            }

            override fun onFailure(call: Call<AnalyticsResponse>, t: Throwable) {
                // Transport and conversion errors log only the throwable's localized message,
                // which can be null and then prints as "null".
                Log.e("Analytics", "Failed: " + t.localizedMessage)
            }
        })
    }
}
