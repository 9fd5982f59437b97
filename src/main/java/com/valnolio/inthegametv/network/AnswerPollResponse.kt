/*
 * Wraps a single AnswerPollResponseData in its answer field.
 */
package com.valnolio.inthegametv.network

data class AnswerPollResponse(
    val answer: AnswerPollResponseData
)
