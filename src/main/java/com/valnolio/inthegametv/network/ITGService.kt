/*
 * Declares the backend's HTTP API as a Retrofit interface, where every endpoint is a form-encoded
 * POST that sends its payload as one string field named by REQUEST_PARAM and gets back a
 * Gson-decoded body. create builds the OkHttp client, normalises the base URL and returns the
 * generated implementation. Each method returns a Retrofit Call that does nothing until the caller
 * executes or enqueues it, and the question endpoints also put questionId into the URL path.
 */
package com.valnolio.inthegametv.network

import com.localebro.okhttpprofiler.OkHttpProfilerInterceptor
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Form field name shared by every endpoint, so changing it changes the key of each request body.
 */
private const val REQUEST_PARAM = "request"

interface ITGService {

    companion object {
        fun create(baseURL: String): ITGService {

            // The profiler interceptor sees each request and response made through this client.
            val okHttpClient = OkHttpClient().newBuilder()
                .addInterceptor(OkHttpProfilerInterceptor())
                .build()

            // Retrofit requires the base URL to end with a slash
            val formattedBaseURL = if (baseURL.endsWith("/")) baseURL else "$baseURL/"

            // Gson maps each response body onto the declared Call type, such as List<Avatar> or
            // the leaderboard map.
            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(formattedBaseURL)
                .client(okHttpClient)
                .build()

            return retrofit.create(ITGService::class.java)
        }
    }

    @FormUrlEncoded
    @POST("user/register")
    fun register(@Field(REQUEST_PARAM) request: String): Call<User>

    @FormUrlEncoded
    @POST("user/login_by_token")
    fun loginByToken(@Field(REQUEST_PARAM) request: String): Call<User>

    @FormUrlEncoded
    @POST("user/update")
    fun updateUser(@Field(REQUEST_PARAM) request: String): Call<UpdateUserResponse>

    @FormUrlEncoded
    @POST("user/getAvailableAvatars")
    fun getAvatars(@Field(REQUEST_PARAM) request: String): Call<List<Avatar>>

    @FormUrlEncoded
    @POST("chat/getCheers")
    fun getAvatarCheers(@Field(REQUEST_PARAM) request: String): Call<CheersResponse>

    @FormUrlEncoded
    @POST("streamer/getInfo")
    fun getStreamerInfo(@Field(REQUEST_PARAM) request: String): Call<StreamerInfo>

    /**
     * The questionId value replaces {questionId} in the path, so "42" posts to
     * trivia/getQuestionById/42.
     */
    @FormUrlEncoded
    @POST("trivia/getQuestionById/{questionId}")
    fun getTriviaQuestion(
        @Path("questionId") questionId: String,
        @Field(REQUEST_PARAM) request: String
    ): Call<Trivia>

    @FormUrlEncoded
    @POST("poll/answer_new/{questionId}")
    fun answerPoll(
        @Path("questionId") questionId: String,
        @Field(REQUEST_PARAM) request: String
    ): Call<AnswerPollResponse>

    @FormUrlEncoded
    @POST("rating/answer_new/{questionId}")
    fun answerRating(
        @Path("questionId") questionId: String,
        @Field(REQUEST_PARAM) request: String
    ): Call<AnswerRatingResponse>

    @FormUrlEncoded
    @POST("trivia/answer/{questionId}")
    fun answerTrivia(
        @Path("questionId") questionId: String,
        @Field(REQUEST_PARAM) request: String
    ): Call<AnswerTriviaResponse>

    @FormUrlEncoded
    @POST("shop/buyItem")
    fun buyProduct(@Field(REQUEST_PARAM) request: String): Call<BuyProductResponse>

    @FormUrlEncoded
    @POST("chat/chatMessage")
    fun sendMessage(@Field(REQUEST_PARAM) request: String): Call<SendMessageResponse>

    @FormUrlEncoded
    @POST("shop/getProducts")
    fun getShopProducts(@Field(REQUEST_PARAM) request: String): Call<List<Product>>

    /**
     * The response is decoded as an object whose string keys each map to a list of
     * LeaderboardItem.
     */
    @FormUrlEncoded
    @POST("leaderboard/getLeaders")
    fun getLeaderboard(@Field(REQUEST_PARAM) request: String): Call<Map<String, List<LeaderboardItem>>>

    @FormUrlEncoded
    @POST("analytics/add")
    fun analytics(@Field(REQUEST_PARAM) request: String): Call<AnalyticsResponse>

}
