/*
 * Holds exactly one ChatMessage in the non-null message field.
 */
package com.valnolio.inthegametv.network

data class SendMessageResponse(
    val message: ChatMessage
)
