/*
 * Describes a channel with its page settings and a field named urlB64.
 */
package com.valnolio.inthegametv.network

data class Channel(
        val channel: String,
        val additionalPageSettings: String,
        val urlB64: String
)
