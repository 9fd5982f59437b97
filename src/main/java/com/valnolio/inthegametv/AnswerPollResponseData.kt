/*
 * Immutable data class linking a user's answer to a question on a channel with its isAnswered flag
 * and expoints_given count.
 */
package com.valnolio.inthegametv

data class AnswerPollResponseData(
        val userId: String,
        val questionId: String,
        val answer: String,
        val channelId: String,
        val isAnswered: Boolean,
        val expoints_given: Int
)
