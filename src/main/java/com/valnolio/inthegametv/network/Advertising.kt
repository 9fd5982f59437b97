/*
 * Holds one advertising entry read by Gson, with each field filled from the JSON key named in its
 * SerializedName annotation. promotionPosition turns the raw position string into a
 * PromotionPosition.
 */
package com.valnolio.inthegametv.network

import com.google.gson.annotations.SerializedName

data class Advertising(@SerializedName("name")
                       val name: String,

                       @SerializedName("streamers")
                       val streamers: List<Any>,

                       @SerializedName("itemType")
                       val itemType: String,

                       @SerializedName("items")
                       val items: List<String>,

                       @SerializedName("sponsor")
                       val sponsor: String,

                       @SerializedName("type")
                       val type: String,

                       @SerializedName("smart_tv_img")
                       val smartTVImg: String,

                       @SerializedName("position")
                       val position: String,

                       @SerializedName("specificPages")
                       val specificPages: Int,

                       @SerializedName("id")
                       val id: String)

{
    /**
     * This is a computed property with no backing field, so Gson neither reads nor writes it, and
     * it falls back to LEFT whenever valueOfKey returns null.
     */
    val promotionPosition get() = PromotionPosition.valueOfKey(position) ?: PromotionPosition.LEFT
}
