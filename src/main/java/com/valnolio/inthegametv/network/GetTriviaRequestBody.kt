/*
 * Wraps the trivia request fields as the body's single data field.
 */
package com.valnolio.inthegametv.network

data class GetTriviaRequestBody(
    val data: GetTriviaRequestData
)
