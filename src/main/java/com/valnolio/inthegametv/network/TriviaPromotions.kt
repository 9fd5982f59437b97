/*
 * Links an identifier to a list of promotion prizes that may be null.
 */
package com.valnolio.inthegametv.network

data class TriviaPromotions(
    val id: String,
    val prizes: List<Promotion>?
)
