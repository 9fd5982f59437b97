/*
 * Holds one trivia answer with its broadcaster, channel, user token and optional match.
 */
package com.valnolio.inthegametv.network

data class AnswerTriviaRequestData(
    val broadcasterName:String,
    val channelId:String,
    val userToken:String,
    val matchId:String?,
    val answer:String
)
