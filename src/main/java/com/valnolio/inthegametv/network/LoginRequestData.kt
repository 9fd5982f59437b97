/*
 * Holds the same three strings as the leaderboard data, but userToken comes first in positional
 * arguments.
 */
package com.valnolio.inthegametv.network

data class LoginRequestData(
    val userToken: String,
    val broadcasterName: String,
    val channelId: String
)
