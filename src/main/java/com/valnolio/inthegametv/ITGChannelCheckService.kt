/*
 * Retrofit interface that fetches a list of Channel records from a JSON file whose path is built
 * from the broadcaster and a suffix. The companion's create builds the client with a Gson
 * converter, and the call it returns must be executed or enqueued by the caller.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.*
import com.valnolio.inthegametv.interaction.*
import com.valnolio.inthegametv.utils.*

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

internal interface ITGChannelCheckService {

    /**
     * For example, broadcaster "abc" and suffix "tv" request "channels/abc__tv.json" relative to
     * the base URL.
     */
    @GET("channels/{broadcaster}__{suffix}.json")
    fun channelCheck(@Path("broadcaster") broadcaster: String,
                     @Path("suffix") suffix: String): Call<List<Channel>>;

    companion object {
        /**
         * Each call builds a new Retrofit instance.
         */
        fun create(): ITGChannelCheckService {
            val retrofit = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl("https://channel-data.example/")
                    .build();

            return retrofit.create(ITGChannelCheckService::class.java);
        }
    }
}
