/*
 * Immutable value for one clock entry: its ids, two timing integers, a pause flag, a
 * close-after-interaction flag and an optional smart-TV flag.
 */
package com.valnolio.inthegametv

data class Clock(
        val id: String,
        val module: String,
        val time: Int,
        val timeToStay: Int,
        val isPause: Boolean,
        val close_post_interaction: Boolean,
        val smartTV: Boolean?
)
