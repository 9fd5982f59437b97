/*
 * Groups one poll answer with its broadcaster, channel and user token; the wager may be null.
 */
package com.valnolio.inthegametv.network

data class AnswerPollRequestData(
    val broadcasterName: String,
    val channelId: String,
    val userToken: String,
    val answer: String,
    val wager: Int?
)
