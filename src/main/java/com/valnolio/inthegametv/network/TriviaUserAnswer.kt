/*
 * Holds one answer with its correctness, points and prize; every field is nullable.
 */
package com.valnolio.inthegametv.network

data class TriviaUserAnswer(
    val answer: String?,
    val isCorrect: Boolean?,
    val expoints: Int?,
    val prize: Int?
)
