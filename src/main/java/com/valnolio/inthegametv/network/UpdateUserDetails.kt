/*
 * Groups nullable profile fields and permissions for a user update.
 */
package com.valnolio.inthegametv.network

data class UpdateUserDetails(
    val name: String?,
    val email: String?,
    val thumbnail: String?,
    val about: String?,
    val permissions: UserPermissions?
)
