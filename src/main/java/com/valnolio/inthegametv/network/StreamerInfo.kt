package com.valnolio.inthegametv.network

import com.google.gson.Gson

/**
 * Unlike the other lists, injections and countryList can never be null.
 */
data class StreamerInfo(
    val name:String,
    val broadcaster_id:String,
    val id:String,
    val stream_url:String?,
    val modules:Modules?,
    val offers : List<Offer>?,
    var polls : List<Poll>?,
    var ratings : List<Rating>?,
    var trivias: List<TriviaPromotions>?,
    var predictions : List<Poll>?,
    var wikis : List<Wiki>?,
    var products : List<Product>?,
    val injections:  List<Injection>,
    val advertising: List<Advertising> ?,
    val clocks: List<Clock>?,
    val designs: DesignInfo?,
    val fonts: Any?,
    val mainProductId: String?,
    val languages: String?,
    val position: Int?,
    val direction: Int?,
    val categoryId: String?,
    val secondsBetweenMessages: String?,
    val cheersLimit: String?,
    val live: Int?,
    val countryCodeToSendSMS: String?,
    val countryList: List<Country>
) {
    /**
     * Because fonts is typed Any?, Gson reads it as a map: a map in the Font shape becomes a Font;
     * null or any other type gives null instead of a cast exception.
     */
    fun getFontsAsObject(): Font? {
        return if (fonts is Font) {
            fonts
        } else if (fonts is Map<*, *>) {
            Gson().run { fromJson(toJsonTree(fonts), Font::class.java) }
        } else {
            null
        }
    }
}
