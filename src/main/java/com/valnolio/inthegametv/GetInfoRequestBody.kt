/*
 * Wraps the get-info request fields under a single data property.
 */
package com.valnolio.inthegametv

data class GetInfoRequestBody(
    val data: GetInfoRequestData
);
