/*
 * Holds one condition parsed by Gson, each property read from the JSON key of the same name.
 */
package com.valnolio.inthegametv.network

import com.google.gson.annotations.SerializedName

data class Condition(

    @SerializedName("answer")
    val answer: String,

    @SerializedName("id")
    val id: String,

    @SerializedName("module")
    val module: String,

    @SerializedName("name")
    val name: String
)
