/*
 * Bundles a streamer's identifiers with its offers, polls, ratings, trivias, predictions,
 * injections and clocks.
 */
package com.valnolio.inthegametv

data class StreamerInfo(
    val name: String,
    val broadcaster_id: String,
    val id: String,
    val offers: List<Offer>,
    var polls: List<Poll>,
    var ratings: List<Rating>,
    var trivias: List<TriviaPromotions>?,
    var predictions: List<Poll>?,
    val injections: List<Injection>,
    val clocks: List<Clock>
)
