/*
 * One immutable leaderboard entry; type and thumbnail may be null, and credits won is a Double.
 */
package com.valnolio.inthegametv.network

data class LeaderboardItem(
    val name: String,
    val type: String?,
    val thumbnail: String?,
    val amount_of_credits_won: Double
)
