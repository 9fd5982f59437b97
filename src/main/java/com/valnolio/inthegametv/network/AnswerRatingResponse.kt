/*
 * Wraps a single AnswerRatingResponseData in its answer field.
 */
package com.valnolio.inthegametv.network

data class AnswerRatingResponse(
    val answer: AnswerRatingResponseData
)
