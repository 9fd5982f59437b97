/*
 * Wraps a two-argument Kotlin function as a Retrofit callback, so the caller receives either a
 * body or a Throwable and never both.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateUserCallback(val callback: (UpdateUserResponse?, Throwable?) -> Unit) : Callback<UpdateUserResponse> {
    override fun onFailure(call: Call<UpdateUserResponse>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<UpdateUserResponse>, response: Response<UpdateUserResponse>) {
        // Only status 200 succeeds; any other code becomes an Exception whose message is the code.
        if (response.code() == 200) {
            // Retrofit's body() is nullable, so a 200 with no body passes null for both arguments.
            callback(response.body(), null)
        } else {
            callback(null, Exception(response.code().toString()))
        }
    }
}
