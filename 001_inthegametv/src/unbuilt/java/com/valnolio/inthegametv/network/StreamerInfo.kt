/*
 * Holds one streamer's record: identifiers, an optional stream URL, lists of interactive content,
 * and display settings; predictions reuse the Poll type.
 */
package com.valnolio.inthegametv.network

/**
 * As a data class, equals and copy include every field, even the reassignable var lists.
 */
data class StreamerInfo(
	val name: String,
	val broadcaster_id: String,
	val id: String,
	val stream_url:String?,
	val offers: List<Offer>,
	var polls: List<Poll>,
	var ratings: List<Rating>,
	var trivias:List<TriviaPromotions>?,
	var predictions: List<Poll>?,
	var wikis: List<Wiki>?,
	var products: List<Product>,
	val injections: List<Injection>,
	val clocks: List<Clock>,
	val designs: DesignInfo?,
	val mainProductId: String?,
	val languages: String?,
	val position: Int?,
	val direction: Int?,
	val categoryId: String?
)
