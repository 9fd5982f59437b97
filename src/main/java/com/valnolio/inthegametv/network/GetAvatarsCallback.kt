/*
 * Passes a List<Avatar> from a Retrofit call, or the Throwable that describes why it failed, to
 * one lambda.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetAvatarsCallback(val callback: (List<Avatar>?, Throwable?) -> Unit) : Callback<List<Avatar>> {
    override fun onFailure(call: Call<List<Avatar>>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<List<Avatar>>, response: Response<List<Avatar>>) {
        if (response.code() == 200) {
            callback(response.body(), null)
        } else {
            // The status code becomes the Exception message, so a caller sees, for example, "401".
            callback(null, Exception(response.code().toString()))
        }
    }
}
