/*
 * Routes the outcome of an AnswerTriviaResponse request to a single lambda that takes the parsed
 * body or a Throwable.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AnswerTriviaCallback(val callback: (AnswerTriviaResponse?, Throwable?) -> Unit) : Callback<AnswerTriviaResponse> {
    /**
     * Network or conversion failures arrive here and are passed through unchanged.
     */
    override fun onFailure(call: Call<AnswerTriviaResponse>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<AnswerTriviaResponse>, response: Response<AnswerTriviaResponse>) {
        if (response.code() == 200) {
            callback(response.body(), null)
        } else {
            callback(null, Exception(response.code().toString()))
        }
    }
}
