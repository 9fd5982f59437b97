/*
 * Payload for sending a message: broadcaster name, chat message and a user token.
 */
package com.valnolio.inthegametv.network

data class SendMessageRequestData(
    val broadcasterName : String,
    val message : ChatMessage,
    val userToken : String
)
