/*
 * Immutable injection record; only close_post_interaction and smartTV may be null.
 */
package com.valnolio.inthegametv

data class Injection(
    val id: String,
    val module: String,
    val injection_timestamp: Long,
    val timeToStay: Int,
    val active: Boolean,
    val isPause: Boolean,
    val close_post_interaction: Boolean?,
    val smartTV: Boolean?
)
