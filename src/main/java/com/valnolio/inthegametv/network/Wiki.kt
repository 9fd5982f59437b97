/*
 * Immutable wiki entry with optional tweet URL, slip and Promotion prizes.
 */
package com.valnolio.inthegametv.network

data class Wiki(
    val id: String,
    val name: String,
    val content: String,
    val icon: String,
    val type: String,
    val tweetUrl: String?,
    val slip: Int?,
    val prizes: List<Promotion>?
) {
}
