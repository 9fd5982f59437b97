/*
 * Carries the language, broadcaster name and channel id for a cheers request; none may be null.
 */
package com.valnolio.inthegametv.network

data class CheersRequestData(
    val language: String,
    val broadcasterName: String,
    val channelId: String
)
