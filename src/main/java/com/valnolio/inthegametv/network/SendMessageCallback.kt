/*
 * Receives a SendMessageResponse but gives the caller only its ChatMessage, or a Throwable,
 * through one lambda.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendMessageCallback(val callback: (ChatMessage?, Throwable?) -> Unit) : Callback<SendMessageResponse> {
    override fun onFailure(call: Call<SendMessageResponse>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<SendMessageResponse>, response: Response<SendMessageResponse>) {
        if (response.code() == 200) {
            // A missing body reaches the caller as (null, null).
            callback(response.body()?.message, null)
        } else {
            callback(null, Exception(response.code().toString()))
        }
    }
}
