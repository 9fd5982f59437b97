package com.valnolio.inthegametv.network

import com.google.gson.annotations.SerializedName

/**
 * Data class used to access the product ID
 */
data class ProductID(@SerializedName("\$id") val id: String)
