/*
 * Wraps outgoing message data under a single data field.
 */
package com.valnolio.inthegametv.network

data class SendMessageRequestBody(
    val data : SendMessageRequestData
)
