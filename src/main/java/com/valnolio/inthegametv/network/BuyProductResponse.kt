/*
 * Holds a purchase reply; status and product may each be null, so check both.
 */
package com.valnolio.inthegametv.network

data class BuyProductResponse(
    val status: String?,
    val product: Product?
)
