/*
 * The chosen answer and wager, with a mutable status string that getStatus reads.
 */
package com.valnolio.inthegametv.network

data class PredictionResult(
    val wager: Int,
    val answer: String,
    var status: String
)
