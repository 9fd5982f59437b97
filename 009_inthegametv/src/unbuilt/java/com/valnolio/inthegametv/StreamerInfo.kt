package com.valnolio.inthegametv

/**
 * Polls, ratings and trivias are reassignable; only trivias may be null.
 */
data class StreamerInfo(
    val name: String,
    val broadcaster_id: String,
    val id: String,
    val offers: List<Offer>,
    var polls: List<Poll>,
    var ratings: List<Rating>,
    var trivias: List<Rating>?,
    val injections: List<Injection>,
    val clocks: List<Clock>
)
