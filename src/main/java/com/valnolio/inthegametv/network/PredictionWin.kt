/*
 * Holds a prediction answer, its win amount and a changeable poll ID.
 */
package com.valnolio.inthegametv.network

data class PredictionWin(
	val answer: String,
	val winAmount: Double,
	var pollID: String?
	)
