/*
 * Three strings, name, description and url, each of which may be null.
 */
package com.valnolio.inthegametv.network

data class Sponsor(
    val name: String?,
    val description: String?,
    val url: String?
)
