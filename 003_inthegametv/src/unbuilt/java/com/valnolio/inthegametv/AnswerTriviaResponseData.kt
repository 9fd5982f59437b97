/*
 * Result of a trivia answer: the submitted and correct answers, a correctness flag and point
 * amounts.
 */
package com.valnolio.inthegametv

data class AnswerTriviaResponseData(
    val userId: String,
    val questionId: String,
    val answer: String,
    val correctAnswer: AnswerDetail,
    val isCorrect: Boolean,
    val expoints_given: Int,
    val points: Int,
    val pointsGiven: Double?
)
