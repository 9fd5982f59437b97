/*
 * Holds one answer's text, with an optional image and an optional image-only flag.
 */
package com.valnolio.inthegametv.network

/**
 * As a data class, equals, hashCode and copy cover all three fields.
 */
data class AnswerDetail(
    val answer: String,
    val image: String?,
    val showImageOnly: Boolean?
)
