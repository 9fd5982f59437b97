/*
 * Maps a Retrofit call that returns a User to a (user, error) lambda; RegisterCallback has the
 * same shape.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginCallback(val callback: (User?, Throwable?) -> Unit) : Callback<User> {
    override fun onFailure(call: Call<User>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<User>, response: Response<User>) {
        // Any status other than 200, e.g. 401, ends as Exception("401").
        if (response.code() == 200) {
            callback(response.body(), null)
        } else {
            callback(null, Exception(response.code().toString()))
        }
    }
}
