/*
 * Passes the User from a Retrofit call, or the failure, to one lambda that takes both as nullable.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterCallback(val callback: (User?, Throwable?) -> Unit) : Callback<User> {
    override fun onFailure(call: Call<User>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<User>, response: Response<User>) {
        if (response.code() == 200) {
            callback(response.body(), null)
        } else {
            // The HTTP code is the only detail kept; the error body is not read.
            callback(null, Exception(response.code().toString()))
        }
    }
}
