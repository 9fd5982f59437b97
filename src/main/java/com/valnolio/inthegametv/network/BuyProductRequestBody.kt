/*
 * Nests the purchase fields inside a single data field of the request body.
 */
package com.valnolio.inthegametv.network

data class BuyProductRequestBody(val data: BuyProductRequestData)
