/*
 * Wraps an optional AnswerTriviaResponseData result for one answered trivia question.
 */
package com.valnolio.inthegametv.network

data class AnswerTriviaResponse(
    val answer: AnswerTriviaResponseData?
)
