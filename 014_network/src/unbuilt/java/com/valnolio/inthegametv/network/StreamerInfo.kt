/*
 * Carries one streamer's identifiers, optional stream URL and content lists; data-class equality
 * and copy cover every field.
 */
package com.valnolio.inthegametv.network

/**
 * Six list properties are var and can be reassigned after construction; predictions reuse Poll,
 * and the nullable lists can be null rather than empty.
 */
data class StreamerInfo(
    val name: String,
    val broadcaster_id: String,
    val id: String,
    val stream_url: String?,
    val offers: List<Offer>,
    var polls: List<Poll>,
    var ratings: List<Rating>,
    var trivias: List<TriviaPromotions>?,
    var predictions: List<Poll>?,
    var wikis: List<Wiki>?,
    var products: List<Product>,
    val injections: List<Injection>,
    val clocks: List<Clock>,
    val designs: List<DesignInfo>?,
    val mainProductId: String?,
    val languages: String?
)
