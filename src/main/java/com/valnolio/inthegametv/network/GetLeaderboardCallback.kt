/*
 * Hands a map from string keys to LeaderboardItem lists, as decoded by Retrofit, to a single (map,
 * error) lambda.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetLeaderboardCallback(val callback: (Map<String, List<LeaderboardItem>>?, Throwable?) -> Unit) : Callback<Map<String, List<LeaderboardItem>>> {
    override fun onFailure(call: Call<Map<String, List<LeaderboardItem>>>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<Map<String, List<LeaderboardItem>>>, response: Response<Map<String, List<LeaderboardItem>>>) {
        // Only 200 counts as success; every other status, such as 500, becomes Exception("500")
        // with no body.
        if (response.code() == 200) {
            callback(response.body(), null)
        } else {
            callback(null, Exception(response.code().toString()))
        }
    }
}
