/*
 * Immutable data holder for one injection: identifier, module, timestamp, stay time and boolean
 * display flags.
 */
package com.valnolio.inthegametv

data class Injection(
    val id: String,
    val module: String,
    val injection_timestamp: Long,
    val timeToStay: Int,
    val active: Boolean,
    val isPause: Boolean,
    val close_post_interaction: Boolean,
    val smartTV: Boolean
) {
}
