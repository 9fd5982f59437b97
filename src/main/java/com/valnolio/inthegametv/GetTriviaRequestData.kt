/*
 * Fields of a trivia request: the user token, broadcaster and channel.
 */
package com.valnolio.inthegametv

data class GetTriviaRequestData(
    val userToken: String,
    val broadcasterName: String,
    val channelId: String
)
