/*
 * Carries the broadcaster, channel and optional language of an info request.
 */
package com.valnolio.inthegametv.network

data class GetInfoRequestData(
    val broadcasterName: String,
    val channelId: String,
    val language: String?
)
