/*
 * Wraps a single AnswerRatingRequestData in its data field.
 */
package com.valnolio.inthegametv.network

data class AnswerRatingRequestBody(
    val data: AnswerRatingRequestData
)
