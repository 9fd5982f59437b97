/*
 * Style for one element: colors, font family, opacity and a transparency flag.
 */
package com.valnolio.inthegametv.network

data class DesignItem(
    val textColor: String?,
    val fontFamily: String?,
    val backgroundColor: String?,
    val opacity: Double?,
    val transparent: Boolean?
)
