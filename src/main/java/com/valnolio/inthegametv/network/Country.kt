/*
 * A country record read by Gson: a country value plus two separate fields, code and countryCode.
 */
package com.valnolio.inthegametv.network

import com.google.gson.annotations.SerializedName

data class Country(
    @SerializedName("country")
    val country: String,
    @SerializedName("code")
    val code: String,
    @SerializedName("countryCode")
    val countryCode:String
)
