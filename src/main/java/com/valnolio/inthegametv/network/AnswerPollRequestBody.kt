/*
 * Wraps one AnswerPollRequestData as the data field of a poll answer request body.
 */
package com.valnolio.inthegametv.network

data class AnswerPollRequestBody(
    private val data: AnswerPollRequestData
) {

    fun getData(): AnswerPollRequestData {
        return data
    }
}
