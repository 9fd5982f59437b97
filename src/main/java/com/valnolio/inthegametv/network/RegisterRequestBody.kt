/*
 * Wraps registration data under a single data field in the request body.
 */
package com.valnolio.inthegametv.network

data class RegisterRequestBody(
    val data : RegisterRequestData
)
