/*
 * Carries the user token, broadcaster and channel of a trivia request.
 */
package com.valnolio.inthegametv.network

data class GetTriviaRequestData(
    val userToken: String,
    val broadcasterName: String,
    val channelId: String
)
