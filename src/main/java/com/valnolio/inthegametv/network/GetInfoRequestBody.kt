/*
 * Wraps the info request fields as the body's single data field.
 */
package com.valnolio.inthegametv.network

data class GetInfoRequestBody(
    val data: GetInfoRequestData
)
