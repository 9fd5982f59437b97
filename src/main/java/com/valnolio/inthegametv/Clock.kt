/*
 * Immutable data class for a clock entry: id, module, integer time and timeToStay values, plus
 * three boolean flags.
 */
package com.valnolio.inthegametv

data class Clock (
        val id : String,
        val module : String,
        val time : Int,
        val timeToStay : Int,
        val isPause : Boolean,
        val close_post_interaction : Boolean,
        val smartTV: Boolean)
