/*
 * Holds a user's account data and token, string-keyed answers for polls, trivias, ratings and
 * predictions, and credit and experience totals.
 */
package com.valnolio.inthegametv.network

/**
 * userLevel is typed Any?, so read it as an Int through parseAsIntUserLevel.
 */
data class User(
    var name: String,
    var email: String,
    val token: String,
    val userBroadcasterForeignID: String?,
    val level: Int?,
    val userLevel: Any?,
    val updated: Boolean?,
    var thumbnail: String?,
    var polls: Map<String,String>?,
    var trivias: Map<String, TriviaUserAnswer>?,
    var ratings: Map<String, String>?,
    var predictionsResults: Map<String, PredictionResult>?,
    var amount_of_credits_won: Double?,
    var expirience_points: Double?,
    val id: String,
    val about: String?,
    val permissions: UserPermissions?
)
