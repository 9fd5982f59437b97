/*
 * Groups cheer Avatar entries under an optional category name and thumbnail.
 */
package com.valnolio.inthegametv.network

data class AvatarCategory(
    val name: String?,
    val categoryThumb:String?,
    val cheers: List<Avatar>
)
