/*
 * Wraps the leaderboard request fields in a single data property.
 */
package com.valnolio.inthegametv.network

data class LeaderboardRequestBody(
    val data: LeaderboardRequestData
)
