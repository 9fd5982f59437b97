/*
 * Defines a Retrofit client for the overlay user API and a factory that builds it. Every endpoint
 * is a multipart POST that carries a single part named "request", and Gson decodes the reply into
 * the typed model. Callers get an instance from create and then execute or enqueue the returned
 * Call. The question endpoints also put the id into the URL path.
 */
package com.valnolio.inthegametv

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface ITGService {
    @Multipart
    @POST("user/register")
    fun refister(
        @Part("request") body: RequestBody
    ): Call<User>

    @Multipart
    @POST("user/login_by_token")
    fun loginByToken(
        @Part("request") body: RequestBody
    ): Call<User>

    @Multipart
    @POST("streamer/getInfo")
    fun getStreamerInfo(
        @Part("request") body: RequestBody
    ): Call<StreamerInfo>

    @Multipart
    @POST("trivia/getQuestionById/{questionId}")
    fun getTriviaQuestion(@Path("questionId") questionId: String,
                          @Part("request") body: RequestBody
    ): Call<Trivia>

    /**
     * Retrofit URL-encodes questionId by default before putting it into the {questionId} segment.
     */
    @Multipart
    @POST("poll/answer_new/{questionId}")
    fun answerPoll(
        @Path("questionId") questionId: String,
        @Part("request") body: RequestBody
    ): Call<AnswerPollResponse>

    @Multipart
    @POST("rating/answer_new/{questionId}")
    fun answerRating(
        @Path("questionId") questionId: String,
        @Part("request") body: RequestBody
    ): Call<AnswerRatingResponse>

    @Multipart
    @POST("trivia/answer/{questionId}")
    fun answerTrivia(
        @Path("questionId") questionId: String,
        @Part("request") body: RequestBody
    ): Call<AnswerTriviaResponse>

    @Multipart
    @POST("analytics/add")
    fun analytics(
        @Part("request") body: RequestBody
    ): Call<AnalyticsResponse>


    companion object {

        // devMode chooses between the "-dev" and "-prod" host, and prefix comes before that suffix
        // in the host name. The trailing slash on the base URL lets relative paths such as
        // "user/register" resolve under userApi/.
        fun create(devMode: Boolean, prefix: String): ITGService {
            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(
                    if(devMode)
                        "https://$prefix-dev.overlay-api.example/userApi/"
                    else
                        "https://$prefix-prod.overlay-api.example/userApi/"
                )
                .build()
            // Retrofit builds a proxy that turns each annotated method into an HTTP request.
            return retrofit.create(ITGService::class.java)
        }

    }
}
