/*
 * Rating answer fields; unlike AnswerPollRequestData, the answer is an Int and there is no wager.
 */
package com.valnolio.inthegametv.network

data class AnswerRatingRequestData(
    val broadcasterName: String,
    val channelId: String,
    val userToken: String,
    val answer: Int
)
