/*
 * A named font and its files, valid only when neither is null or empty.
 */
package com.valnolio.inthegametv.network

data class Font(
    val name: String?,
    val files: List<FontFile>?,
) {
    fun isInvalid() = !isValid()
    fun isValid(): Boolean {
        return !name.isNullOrEmpty() && !files.isNullOrEmpty()
    }
}
