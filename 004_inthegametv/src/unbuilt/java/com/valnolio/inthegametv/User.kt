/*
 * Holds one user's account data; identity, token, status and level are fixed, while polls,
 * ratings, predictions and credits can be reassigned.
 */
package com.valnolio.inthegametv

/**
 * As a data class, equality and copy() cover all ten properties, including the reassignable ones.
 */
data class User(val name: String,
                val email: String,
                val token: String,
                val userBroadcasterForeignID : String?,
                val status: Int,
                val level: Int,
                var polls: Map<String, String>,
                var ratings: Map<String, String>,
                var predictionsResults:  Map<String, PredictionResult>?,
                var amount_of_credits_won: Double?
)
