/*
 * Turns a Retrofit AnswerRatingResponse call into one (response, error) lambda, where the error
 * carries either the transport Throwable or the HTTP status.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AnswerRatingCallback(val callback: (AnswerRatingResponse?, Throwable?) -> Unit) : Callback<AnswerRatingResponse> {
    override fun onFailure(call: Call<AnswerRatingResponse>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<AnswerRatingResponse>, response: Response<AnswerRatingResponse>) {
        if (response.code() == 200) {
            // The body may still be null on a 200, so the caller can receive (null, null).
            callback(response.body(), null)
        } else {
            callback(null, Exception(response.code().toString()))
        }
    }
}
