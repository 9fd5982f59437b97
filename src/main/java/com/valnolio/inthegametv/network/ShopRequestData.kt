/*
 * Two required, non-null strings: a broadcaster name and a category ID.
 */
package com.valnolio.inthegametv.network

data class ShopRequestData(
    val broadcasterName: String,
    val categoryId: String,
)
