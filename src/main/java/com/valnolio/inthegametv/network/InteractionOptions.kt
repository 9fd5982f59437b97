/*
 * Holds an interaction's options; only time can be reassigned, and conditional defaults to null.
 */
package com.valnolio.inthegametv.network

data class InteractionOptions(
    var time: Int,
    val pause: Boolean,
    val closeAfter: Boolean,
    val hideAnswered: Boolean,
    val feedbackTime: Long?,
    val conditional: Conditional? = null
)
