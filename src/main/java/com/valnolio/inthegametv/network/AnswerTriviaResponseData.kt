/*
 * Holds the outcome of one trivia answer: the given and correct answers, correctness flags, points
 * awarded and running totals, several of them nullable.
 */
package com.valnolio.inthegametv.network

data class AnswerTriviaResponseData(
    val userId: String,
    val questionId: String,
    val answer: String,
    val correctAnswer: AnswerDetail,
    val isCorrect: Boolean,
    val isAnswered : Boolean?,
    val expoints_given: Double,
    val points: Int,
    val pointsGiven: Double?,
    val giftPointsGiven: Double?,
    val userLevel: Any?,
    val total_points: Double?,
    val total_expoints:Double?
)
