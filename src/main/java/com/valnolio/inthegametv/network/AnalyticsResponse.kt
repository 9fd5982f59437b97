/*
 * Carries the status string of an analytics response, readable only through getStatus.
 */
package com.valnolio.inthegametv.network

data class AnalyticsResponse(
    private val status: String
) {
    fun getStatus(): String{
        return status
    }
}
