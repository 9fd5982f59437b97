/*
 * Groups a batch of events with the broadcaster name and user token they are sent under. All three
 * fields are private and read through getters.
 */
package com.valnolio.inthegametv.network

data class AnalyticsRequestData(
    private val events: List<AnalyticsEvent>,
    private val broadcasterName: String,
    private val userToken: String
) {
    fun getEvents(): List<AnalyticsEvent> {
        return events
    }

    fun getBroadcasterName(): String {
        return broadcasterName
    }

    fun getUserToken(): String {
        return userToken
    }
}
