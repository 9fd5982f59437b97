/*
 * Points won for an answer; pollID is mutable and nullable.
 */
package com.valnolio.inthegametv

data class PredictionWin (
    val answer : String,
    val winAmount : Int,
    var pollID : String?
)
