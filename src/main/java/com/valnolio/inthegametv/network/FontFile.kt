/*
 * Pairs a font style label with its file path; both are non-null.
 */
package com.valnolio.inthegametv.network

data class FontFile(
    val style: String,
    val path: String,
)
