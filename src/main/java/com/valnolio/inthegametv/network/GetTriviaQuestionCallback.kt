/*
 * Wraps a Retrofit call that returns Trivia, so the caller receives the Trivia body or an error in
 * one lambda.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetTriviaQuestionCallback(val callback: (Trivia?, Throwable?) -> Unit) : Callback<Trivia> {
    override fun onFailure(call: Call<Trivia>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<Trivia>, response: Response<Trivia>) {
        if (response.code() == 200) {
            callback(response.body(), null)
        } else {
            // Non-200 statuses carry only the code as the message.
            callback(null, Exception(response.code().toString()))
        }
    }
}
