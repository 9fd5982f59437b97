/*
 * Registration fields: broadcaster name and channel are required, while the user foreign ID and
 * initial name are nullable.
 */
package com.valnolio.inthegametv.network

data class RegisterRequestData(
    val broadcasterName : String,
    val channelId : String,
    var userBroadcasterForeignID : String?,
    var userInitialName : String?
)
