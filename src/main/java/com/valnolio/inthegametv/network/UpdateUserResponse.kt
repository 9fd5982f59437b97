/*
 * Holds a user update reply: a status plus name, email and thumbnail, all nullable.
 */
package com.valnolio.inthegametv.network

data class UpdateUserResponse(
    val status: Int?,
    val name: String?,
    val email: String?,
    val thumbnail: String?
)
