/*
 * Fetches a JSON list of Channel records for a broadcaster and suffix pair. create builds an
 * OkHttp client with a profiling interceptor, picks the base URL and returns the
 * Retrofit-generated implementation; callers then execute or enqueue the Call it returns.
 */
package com.valnolio.inthegametv.network

import com.localebro.okhttpprofiler.OkHttpProfilerInterceptor
import com.valnolio.inthegametv.DesignType
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

interface ITGChannelCheckService {
    /**
     * Broadcaster "abc" and suffix "x" resolve to channels/abc__x.json under the base URL, with
     * both values URL-encoded by Retrofit.
     */
    @GET("channels/{broadcaster}__{suffix}.json")
    fun channelCheck(
        @Path("broadcaster") broadcaster: String,
        @Path("suffix") suffix: String
    ): Call<List<Channel>>

    companion object {
        fun create(designType: DesignType, channelsBaseURL: String? = null): ITGChannelCheckService {
            val okHttpClient = OkHttpClient().newBuilder()
                .addInterceptor(OkHttpProfilerInterceptor())
                .build()

            // A passed base URL wins over the design-type choice, and Retrofit rejects one that
            // does not end in a slash.
            val baseUrl = channelsBaseURL ?: if (designType == DesignType.KIDOODLE) {
                "https://channels-kids.example/"
            } else {
                "https://channels-main.example/"
            }

            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .build()

            return retrofit.create(ITGChannelCheckService::class.java)
        }
    }
}
