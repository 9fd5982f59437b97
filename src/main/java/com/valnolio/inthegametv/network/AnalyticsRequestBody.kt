/*
 * Wraps one AnalyticsRequestData as the data field of an analytics request body.
 */
package com.valnolio.inthegametv.network

data class AnalyticsRequestBody(
    private val data: AnalyticsRequestData) {
    fun getData(): AnalyticsRequestData{
        return data
    }
}
