/*
 * Carries one user's answer to a rating in a channel, with awarded points and an untyped level.
 */
package com.valnolio.inthegametv.network

data class AnswerRatingResponseData(
	val userId: String,
	val ratingId: String,
	val answer: String,
	val channelId: String,
	val isAnswered: Boolean,
	val expoints_given: Double,
	val giftPointsGiven: Double?,
	val userLevel: Any?
)
