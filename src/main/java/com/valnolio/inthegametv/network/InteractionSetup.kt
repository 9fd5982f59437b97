/*
 * Bundles an interaction's id, type and options; isRetry defaults to false and simpleModule to
 * null.
 */
package com.valnolio.inthegametv.network

data class InteractionSetup(
    var id: String,
    var type: String,
    var options: InteractionOptions,
    var isRetry: Boolean = false,
    var simpleModule: String? = null,
    val timestamp: Long
)
