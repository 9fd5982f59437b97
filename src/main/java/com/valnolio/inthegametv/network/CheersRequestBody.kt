/*
 * Nests the cheers fields inside a single data field of the request body.
 */
package com.valnolio.inthegametv.network

data class CheersRequestBody(val data: CheersRequestData)
