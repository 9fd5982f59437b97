/*
 * Declares the Retrofit endpoints of the user API and builds the client for them. Each call is a
 * multipart POST carrying one part named request, and Gson turns the JSON reply into the named
 * response type. The endpoints that take questionId put it into the URL path. create builds the
 * implementation, and through it callers choose between the dev and prod hosts.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.*
import com.valnolio.inthegametv.interaction.*
import com.valnolio.inthegametv.utils.*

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
    fun register(
        @Part(value = "request") file : RequestBody
    ): Call<User>

    @Multipart
    @POST("user/login_by_token")
    fun loginByToken(
        @Part(value = "request") file : RequestBody
    ): Call<User>

    @Multipart
    @POST("streamer/getInfo")
    fun getStreamerInfo(
        @Part(value = "request") file : RequestBody
    ): Call<StreamerInfo>

    @Multipart
    @POST("trivia/getQuestionById/{questionId}")
    fun getTriviaQuestion(
        @Path("questionId") questionId: String,
        @Part(value = "request") file : RequestBody
    ): Call<Trivia>

    @Multipart
    @POST("poll/answer_new/{questionId}")
    fun answerPoll(
        @Path("questionId") questionId: String,
        @Part(value = "request") file : RequestBody
    ): Call<AnswerPollResponse>

    @Multipart
    @POST("rating/answer_new/{questionId}")
    fun answerRating(
        @Path("questionId") questionId: String,
        @Part(value = "request") file : RequestBody
    ): Call<AnswerRatingResponse>

    @Multipart
    @POST("trivia/answer/{questionId}")
    fun answerTrivia(
        @Path("questionId") questionId: String,
        @Part(value = "request") file : RequestBody
    ): Call<AnswerTriviaResponse>

    @Multipart
    @POST("analytics/add")
    fun analytics(
        @Part(value = "request") file : RequestBody
    ): Call<AnalyticsResponse>

    
    companion object {

        fun create(devMode : Boolean, prefix: String): ITGService {

            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(if (devMode) { "https://" + prefix + "-dev.vendor.example/userApi/"} else { "https://" + prefix + "-prod.vendor.example/userApi/"})
                .build()

            return retrofit.create(ITGService::class.java)
        }
    }

}
