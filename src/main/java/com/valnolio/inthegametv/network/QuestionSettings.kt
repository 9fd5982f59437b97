/*
 * Optional question styling values; every field is nullable and may be absent.
 */
package com.valnolio.inthegametv.network

data class QuestionSettings (
    val textColor : String?,
    val fontFamily : String?,
    val backgroundColor : String?,
    val backgroundImage : String?,
    val showBackgroundImage : Boolean?
)
