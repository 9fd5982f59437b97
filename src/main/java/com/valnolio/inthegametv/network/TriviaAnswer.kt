/*
 * Holds one user's answer to a question, its correct answer and a correctness flag.
 */
package com.valnolio.inthegametv.network

data class TriviaAnswer(
    val id: String,
    val userId: String,
    val questionId: String,
    val answer: String,
    val correctAnswer: AnswerDetail,
    val isCorrect: Boolean,
)
