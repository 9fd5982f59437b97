/*
 * Result of one poll answer: giftPointsGiven and userLevel may be null, expoints_given may not,
 * and userLevel has no fixed type.
 */
package com.valnolio.inthegametv.network

data class AnswerPollResponseData(
    val userId: String,
    val questionId: String,
    val answer: String,
    val channelId: String,
    val isAnswered: Boolean,
    val expoints_given: Double,
    val giftPointsGiven: Double?,
    val userLevel: Any?
)
