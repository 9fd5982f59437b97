/*
 * Holds optional visibility, text color, font and background color settings for a button.
 */
package com.valnolio.inthegametv.network

data class ButtonSettings(
    val show: Boolean?,
    val textColor: String?,
    val fontFamily:String?,
    val backgroundColor:String?
)
