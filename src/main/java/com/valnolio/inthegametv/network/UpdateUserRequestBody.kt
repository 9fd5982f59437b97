/*
 * Wraps the update request data in one top-level data field.
 */
package com.valnolio.inthegametv.network

data class UpdateUserRequestBody(
    val data: UpdateUserRequestData,
)
