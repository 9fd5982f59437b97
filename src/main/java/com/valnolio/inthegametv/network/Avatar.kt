/*
 * Describes one cheer image with an optional name and shortcut but a required thumbnail.
 */
package com.valnolio.inthegametv.network

data class Avatar(
    val name: String?,
    val shortcut:String?,
    val thumbnail: String
)
