/*
 * Wraps the app's backend requests so callers only pass plain values and a lambda that receives
 * either a result or an error. Most public methods nest request data inside a body object, turn it
 * into JSON with a new Gson instance, and hand it to the service built by ITGService.create from
 * the current environment's API base URL. Each call is then enqueued asynchronously with a
 * dedicated callback class that reports the outcome to the caller's lambda. Design info is fetched
 * with a plain OkHttp client from a fixed URL. Analytics handles its own response inline and
 * reports nothing back, and channel checks use a separate service on the environment's channels
 * URL.
 */
package com.valnolio.inthegametv.network

import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.valnolio.inthegametv.DesignType
import com.valnolio.inthegametv.menu.isTV
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.content.Context

class ITGServiceManager(designType: DesignType = DesignType.DEFAULT) {
    /**
     * KIDOODLE selects devKidoodle and every other design type selects productionDefault. Because
     * it is an internal var that each method reads when it builds its request, reassigning it
     * redirects calls made afterwards, but not calls already enqueued.
     */
    internal var environment = if (designType == DesignType.KIDOODLE) ITGEnvironment.devKidoodle else ITGEnvironment.productionDefault

    /**
     * Ignores the environment and always requests the same fixed designs URL through a new
     * OkHttpClient. OkHttp delivers enqueue results on a background thread, so the callback
     * wrapper runs off the main thread.
     */
    fun getCommonKidoodleDesignInfo(callback: (DesignInfo?, Throwable?) -> Unit) {
        val gson = Gson()
        val okHttpClient = OkHttpClient()
        val request: Request = Request.Builder()
            .url("https://storage.example/designdefinitions/designs.json")
            .build()

        okHttpClient.newCall(request).enqueue(GetCommonKidoodleDesignInfoCallback(callback, gson))

    }

    fun getChannelInfo(channelId: String, broadcaster: String, language: String?, callback: (StreamerInfo?, Throwable?) -> Unit) {
        // GetInfoRequestData takes broadcaster before channelId, the reverse of this method's
        // parameter order. With default Gson settings, a null language is left out of the JSON
        // rather than sent as null.
        val data = GetInfoRequestData(broadcaster, channelId, language)
        val postData = GetInfoRequestBody(data)
        val streamerInfo = ITGService.create(environment.apiBaseURL).getStreamerInfo(Gson().toJson(postData))

        streamerInfo.enqueue(ChannelInfoCallback(callback))
    }

    fun register(
        broadcaster: String, channelId: String, userBroadcasterForeignID: String?, userInitialName: String?,
        callback: (User?, Throwable?) -> Unit
    ) {
        // Both nullable user fields are passed through unchanged, and default Gson drops whichever
        // is null from the body.
        val data = RegisterRequestData(broadcaster, channelId, userBroadcasterForeignID, userInitialName)
        val postData = RegisterRequestBody(data)
        val register = ITGService.create(environment.apiBaseURL).register(Gson().toJson(postData))

        register.enqueue(RegisterCallback(callback))
    }

    fun login(token: String, broadcaster: String, channelId: String, callback: (User?, Throwable?) -> Unit) {
        val data = LoginRequestData(token, broadcaster, channelId)
        val postData = LoginRequestBody(data)
        val loginByToken = ITGService.create(environment.apiBaseURL).loginByToken(Gson().toJson(postData))

        loginByToken.enqueue(LoginCallback(callback))
    }

    /**
     * Replaces only the name and email. The thumbnail, about text and permissions are copied from
     * the given user, so the update does not wipe them.
     */
    fun updateUser(broadcaster: String, channelId: String, username: String, email: String, user: User, callback: (UpdateUserResponse?, Throwable?) -> Unit) {
        val param = UpdateUserDetails(username, email, user.thumbnail, user.about, user.permissions)
        // UpdateUserRequestData takes channelId before broadcaster, unlike most other request data
        // here, so keep the argument order when editing.
        val data = UpdateUserRequestData(channelId, broadcaster, user.token, param)
        val postData = UpdateUserRequestBody(data)
        updateUser(Gson().toJson(postData), callback)
    }

    fun updateAvatar(broadcaster: String, channelId: String, avatar: String, user: User, callback: (UpdateUserResponse?, Throwable?) -> Unit) {
        // Mirrors updateUser but keeps the user's name and email and puts the new avatar into the
        // thumbnail slot.
        val param = UpdateUserDetails(user.name, user.email, avatar, user.about, user.permissions)
        val data = UpdateUserRequestData(channelId, broadcaster, user.token, param)
        val postData = UpdateUserRequestBody(data)
        updateUser(Gson().toJson(postData), callback)
    }
    /**
     * Both public update methods end here, so they share one endpoint and one callback type and
     * differ only in the JSON they build.
     */
    private fun updateUser(jsonString: String, callback: (UpdateUserResponse?, Throwable?) -> Unit) {
        val updateUser = ITGService.create(environment.apiBaseURL).updateUser(jsonString)
        updateUser.enqueue(UpdateUserCallback(callback))
    }
    fun getAvatars(token: String, broadcaster: String, channelId: String, callback: (List<Avatar>?, Throwable?) -> Unit) {
        // Avatar lookups reuse the login body shape of token, broadcaster and channelId instead of
        // a dedicated request type.
        val postData = LoginRequestBody(LoginRequestData(token, broadcaster, channelId))
        val avatars = ITGService.create(environment.apiBaseURL).getAvatars(Gson().toJson(postData))

        avatars.enqueue(GetAvatarsCallback(callback))
    }

    fun getTriviaQuestion(questionId: String, token: String, channelId: String, broadcaster: String, callback: (Trivia?, Throwable?) -> Unit) {
        val postData = GetTriviaRequestBody(GetTriviaRequestData(token, broadcaster, channelId))
        // The question id is passed to the service separately, while the JSON body carries only
        // the credentials and channel.
        val t = ITGService.create(environment.apiBaseURL).getTriviaQuestion(questionId, Gson().toJson(postData))

        t.enqueue(GetTriviaQuestionCallback(callback))
    }

    fun answerPoll(
        token: String, channelId: String, broadcaster: String, pollId: String, answer: String, wager: Int?,
        callback: (AnswerPollResponse?, Throwable?) -> Unit
    ) {
        // A null wager is omitted from the serialized body by default Gson, so the request then
        // carries no wager field.
        val postData = AnswerPollRequestBody(AnswerPollRequestData(broadcaster, channelId, token, answer, wager))
        val p = ITGService.create(environment.apiBaseURL).answerPoll(pollId, Gson().toJson(postData))

        p.enqueue(AnswerPollCallback(callback))
    }

    fun answerRating(
        token: String, channelId: String, broadcaster: String, pollId: String, answer: Int,
        callback: (AnswerRatingResponse?, Throwable?) -> Unit
    ) {
        val postData = AnswerRatingRequestBody(AnswerRatingRequestData(broadcaster, channelId, token, answer))
        val p = ITGService.create(environment.apiBaseURL).answerRating(pollId, Gson().toJson(postData))

        p.enqueue(AnswerRatingCallback(callback))
    }

    fun answerTrivia(
        token: String, channelId: String, broadcaster: String, pollId: String, answer: String,
        callback: (AnswerTriviaResponse?, Throwable?) -> Unit
    ) {
        // The fourth data field is always null here, so default Gson leaves it out and the body
        // holds only broadcaster, channel, token and answer.
        val postData = AnswerTriviaRequestBody(AnswerTriviaRequestData(broadcaster, channelId, token, null, answer))
        val p = ITGService.create(environment.apiBaseURL).answerTrivia(pollId, Gson().toJson(postData))

        p.enqueue(AnswerTriviaCallback(callback))
    }

    fun buyProduct(
        productId: String, phone: String, broadcaster: String, userID: String, language: String?,
        callback: (BuyProductResponse?, Throwable?) -> Unit
    ) {
        // BuyProductRequestData takes broadcaster before phone, while this method's parameters
        // list phone first.
        val data = BuyProductRequestData(productId, broadcaster, phone, userID, language)
        val postData = BuyProductRequestBody(data)
        val buyProductCall = ITGService.create(environment.apiBaseURL).buyProduct(Gson().toJson(postData))

        buyProductCall.enqueue(BuyProductCallback(callback))
    }

    fun getLeaderboard(
        channelId: String,
        broadcaster: String,
        token: String,
        callback: (Map<String, List<LeaderboardItem>>?, Throwable?) -> Unit
    ) {
        val data = LeaderboardRequestData(broadcaster, channelId, token)
        val postData = LeaderboardRequestBody(data)
        val leaderboard = ITGService.create(environment.apiBaseURL).getLeaderboard(Gson().toJson(postData))

        leaderboard.enqueue(GetLeaderboardCallback(callback))
    }

    fun getShopProducts(broadcaster: String, categoryId: String, callback: (List<Product>?, Throwable?) -> Unit) {
        val data = ShopRequestData(broadcaster, categoryId)
        val postData = ShopRequestBody(data)
        val shopProducts = ITGService.create(environment.apiBaseURL).getShopProducts(Gson().toJson(postData))

        shopProducts.enqueue(GetShopProductsCallback(callback))
    }

    fun getAvatarCheers(
        language: String,
        broadcaster: String,
        channelId: String,
        callback: (List<AvatarCategory>?, Throwable?) -> Unit
    ) {
        val data = CheersRequestData(language, broadcaster, channelId)
        val postData = CheersRequestBody(data)
        val avatarCheers = ITGService.create(environment.apiBaseURL).getAvatarCheers(Gson().toJson(postData))

        avatarCheers.enqueue(GetAvatarCheersCallback(callback))
    }

    fun sendMessage(
        items: List<String>, token: String, user: User, broadcaster: String, channelId: String,
        callback: (ChatMessage?, Throwable?) -> Unit
    ) {
        // Items are joined with single spaces, for example ["Go", "team"] becomes "Go team". An
        // empty list yields an empty text.
        val text = items.joinToString(" ")
        // The sender's name, id and thumbnail come from the user object, while the channel comes
        // from the argument.
        val message = ChatMessage(null, text, user.name, channelId, user.id, user.thumbnail, false, null)
        val data = SendMessageRequestData(broadcaster, message, token)
        val postData = SendMessageRequestBody(data)
        val sendMessage = ITGService.create(environment.apiBaseURL).sendMessage(Gson().toJson(postData))

        sendMessage.enqueue(SendMessageCallback(callback))
    }

    fun analytics(
        context: Context, token: String, streamer: String, broadcaster: String, module: String, submodule: String?, sponsor: String?,
        type: String?, source: String?, sourceID: String?, injectionTimestamp: Long?
    ) {
        // Logs every event field except the token at debug level before anything is sent.
        Log.d(javaClass.simpleName, "analytics streamer: $streamer broadcaster: $broadcaster module: $module submodule: $submodule sponsor: $sponsor type: $type source: $source sourceID: $sourceID injectionTimestamp: $injectionTimestamp")
        // Defaults to US. Only on API 24 and above is the configuration's first locale read, and
        // only the country IL switches it, so a device whose first locale is fr-FR still reports
        // US.
        var locale = "US"
        if (Build.VERSION.SDK_INT >= 24) {
            val locales = context.resources.configuration.locales
            if (locales.size() > 0) {
                if (locales[0].country == "IL") {
                    locale = "IL"
                }
            }
        }
        val deviceType = if (isTV(context)) "TV" else "mobile"
        // Build.MODEL is what the AFT check below inspects, and that check runs before isTV, so a
        // Fire TV device is never labelled Android TV.
        val deviceModel = Build.MODEL
        // Amazon Fire TV model names contain "AFT"
        val platformId = if (deviceModel.contains("AFT")) "Fire TV" else if (isTV(context)) "Android TV" else{
            "Android Mobile"
        }
        val manufacturer = Build.MANUFACTURER
        // Send time in epoch milliseconds, kept separate from the caller's injectionTimestamp,
        // which may be null.
        val ts = System.currentTimeMillis()
        // True only for the exact string "engage". A null or differently cased type gives false.
        val isEngagement = type == "engage"

        val list = ArrayList<AnalyticsEvent>()
        // Each call sends a one-element list. The language is fixed at en-US whatever locale was
        // detected, and one field is always an empty string.
        list.add(AnalyticsEvent(locale, "en-US", deviceType, manufacturer, platformId, "", ts, module, submodule, streamer, sponsor, isEngagement, type, source, sourceID, injectionTimestamp))
        val postData = AnalyticsRequestBody(AnalyticsRequestData(list, broadcaster, token))
        val analytics = ITGService.create(environment.apiBaseURL).analytics(Gson().toJson(postData))
        // The outcome is only logged and no caller is notified, so a failed analytics event is
        // lost without a retry.
        analytics.enqueue(object : Callback<AnalyticsResponse>{
            override fun onResponse(
                call: Call<AnalyticsResponse>,
                response: Response<AnalyticsResponse>
            ) {
                // Success needs both HTTP 200 and a body status of "success". A 204 is logged by
                // its code, and a 200 with no body logs "Failed: -".
                if (response.code() == 200) {
                    if (response.body()?.getStatus() == "success") {
                        Log.i("ITG_Analytics", "Sent event: $module $type")
                    } else {
                        Log.e("ITG_Analytics", "Failed: ${response.body()?.getStatus() ?: "-"}")
                    }
                } else {
                    Log.e("ITG_Analytics", "Failed: ${response.code()}")
                }
            }
            override fun onFailure(call: Call<AnalyticsResponse>, t: Throwable) {
                // This tag contains a space, so a log filter on the underscore tag used above will
                // not show transport failures.
                Log.e("ITG Analytics", "Failed: ${t.localizedMessage}")
            }
        })
    }

    fun checkChannels(broadcaster: String, designType: DesignType, callback: (List<Channel>?, Throwable?) -> Unit) {
        // Takes its own designType, independent of the one given to the constructor, but reads
        // channelsBaseURL and envName from whatever environment is current.
        val checkChannelsCall = ITGChannelCheckService.create(designType, environment.channelsBaseURL).channelCheck(broadcaster, environment.envName)
        checkChannelsCall.enqueue(CheckChannelsCallback(callback))
    }

}
