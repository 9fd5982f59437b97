/*
 * Registration payload: broadcasterName is fixed, while the other two fields are nullable and
 * reassignable.
 */
package com.valnolio.inthegametv

data class RegisterRequestData(
    val broadcasterName: String,
    var userBroadcasterForeignID: String?,
    var userInitialName: String?
)
