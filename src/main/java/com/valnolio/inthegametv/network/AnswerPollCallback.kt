/*
 * Funnels both outcomes of a Retrofit AnswerPollResponse call into one (result, error) lambda.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AnswerPollCallback(val callback: (AnswerPollResponse?, Throwable?) -> Unit) : Callback<AnswerPollResponse> {
    override fun onFailure(call: Call<AnswerPollResponse>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<AnswerPollResponse>, response: Response<AnswerPollResponse>) {
        // Only status 200 passes the body on; any other code, even 201, yields an Exception whose
        // message is the code, e.g. "404".
        if (response.code() == 200) {
            callback(response.body(), null)
        } else {
            callback(null, Exception(response.code().toString()))
        }
    }
}
