/*
 * Pairs channel, broadcaster name and user token with the profile details to update.
 */
package com.valnolio.inthegametv.network

data class UpdateUserRequestData(
    val channelId: String,
    val broadcasterName: String,
    val userToken: String,
    val userDetails: UpdateUserDetails
)
