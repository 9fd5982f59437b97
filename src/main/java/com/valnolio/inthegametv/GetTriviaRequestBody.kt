/*
 * Wraps the trivia request fields under a single data property.
 */
package com.valnolio.inthegametv

data class GetTriviaRequestBody(
    val data: GetTriviaRequestData
)
