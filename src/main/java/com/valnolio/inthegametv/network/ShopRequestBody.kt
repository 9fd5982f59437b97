/*
 * Wraps one ShopRequestData under a single non-null data field.
 */
package com.valnolio.inthegametv.network

data class ShopRequestBody(
    val data: ShopRequestData
)
