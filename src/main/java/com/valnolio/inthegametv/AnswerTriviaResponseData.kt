/*
 * Immutable record of a user's trivia answer, the correct answer, whether it matched, and points
 * awarded.
 */
package com.valnolio.inthegametv

data class AnswerTriviaResponseData(
    val userId: String,
    val questionId: String,
    val answer: String,
    val correctAnswer: String,
    val isCorrect: Boolean,
    val expoints_given: Int,
    val points: Int
)
