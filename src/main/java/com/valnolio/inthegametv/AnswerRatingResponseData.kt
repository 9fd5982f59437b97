/*
 * Immutable record of a user's rating answer, its channel, answered flag and expoints_given.
 */
package com.valnolio.inthegametv

data class AnswerRatingResponseData(
    val userId: String,
    val ratingId: String,
    val answer: String,
    val channelId: String,
    val isAnswered: Boolean,
    val expoints_given: Int
)
