/*
 * Delivers the List<Channel> returned by a Retrofit call, or the failure, to one (list, error)
 * lambda.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckChannelsCallback(val callback: (List<Channel>?, Throwable?) -> Unit) : Callback<List<Channel>> {
    override fun onFailure(call: Call<List<Channel>>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<List<Channel>>, response: Response<List<Channel>>) {
        // Success is judged by status 200 alone, so a 204 or any other 2xx is reported as an
        // error.
        if (response.code() == 200) {
            callback(response.body(), null)
        } else {
            callback(null, Exception(response.code().toString()))
        }
    }
}
