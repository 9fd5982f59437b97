/*
 * A named group of Condition entries, read by Gson from the conditions and name keys.
 */
package com.valnolio.inthegametv.network

import com.google.gson.annotations.SerializedName

data class Conditional(
    @SerializedName("conditions")
    val conditions: List<Condition>,
    @SerializedName("name")
    val name: String
)
