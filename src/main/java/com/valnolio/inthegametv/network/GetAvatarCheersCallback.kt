/*
 * Receives a CheersResponse from Retrofit but hands the caller only its categories list, or an
 * error.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetAvatarCheersCallback(val callback: (List<AvatarCategory>?, Throwable?) -> Unit) : Callback<CheersResponse> {
    override fun onFailure(call: Call<CheersResponse>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<CheersResponse>, response: Response<CheersResponse>) {
        if (response.code() == 200) {
            // The ?. call yields null when the body is absent, so a 200 can reach the caller as
            // (null, null).
            callback(response.body()?.categories, null)
        } else {
            callback(null, Exception(response.code().toString()))
        }
    }
}
