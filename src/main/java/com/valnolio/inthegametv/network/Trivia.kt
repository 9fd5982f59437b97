/*
 * Pairs a replaceable trivia question with an answer that may be null.
 */
package com.valnolio.inthegametv.network

data class Trivia(
    var question: TriviaQuestion,
    val answer: TriviaAnswer?
)
