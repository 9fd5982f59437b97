/*
 * Wraps the login request fields in a single data property, the same shape as the leaderboard
 * body.
 */
package com.valnolio.inthegametv.network

data class LoginRequestBody(
    val data: LoginRequestData
)
