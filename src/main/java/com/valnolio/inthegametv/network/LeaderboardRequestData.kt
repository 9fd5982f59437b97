/*
 * Carries the broadcaster name, channel id and user token for a leaderboard request.
 */
package com.valnolio.inthegametv.network

data class LeaderboardRequestData(
    val broadcasterName: String,
    val channelId: String,
    val userToken: String
)
