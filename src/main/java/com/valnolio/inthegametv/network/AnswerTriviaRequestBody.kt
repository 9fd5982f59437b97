/*
 * Wraps the answer payload in a single data property.
 */
package com.valnolio.inthegametv.network

data class AnswerTriviaRequestBody(
    val data: AnswerTriviaRequestData
)
