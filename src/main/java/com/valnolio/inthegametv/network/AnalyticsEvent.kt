/*
 * Holds one analytics record as an immutable value: locale and device details, a timestamp, the
 * module and streamer it concerns, and optional advertiser, event type and source fields. Every
 * field is private and read only through its getter.
 */
package com.valnolio.inthegametv.network

/**
 * As a data class, its equality, hashing and copy cover all sixteen constructor fields, so two
 * events match only when every field matches.
 */
data class AnalyticsEvent(
    //NOTE: Order matters!
    private val country: String,
    private val language: String,
    private val device: String,
    private val model: String,
    private val operatingSystem: String,
    private val browser: String,
    private val timestamp: Long,
    private val module: String,
    private val subModule: String?,
    private val streamer: String,
    private val advertiser: String?,
    private val isEngaged: Boolean,
    private val eventType: String?,
    private val source: String?,
    private val source_id: String?,
    private val injection_timestamp: Long?
) {

    fun getCountry(): String{
        return country
    }

    fun getLanguage(): String {
        return language
    }

    fun getDevice(): String {
        return device
    }

    fun getModel(): String {
        return model
    }

    fun getOperatingSystem(): String {
        return operatingSystem
    }

    fun getBrowser(): String {
        return browser
    }

    fun getTimestamp(): Long {
        return timestamp
    }

    fun getModule(): String {
        return module
    }

    fun getSubModule(): String? {
        return subModule
    }

    fun getStreamer(): String {
        return streamer
    }

    fun getAdvertiser(): String? {
        return advertiser
    }

    fun isEngaged(): Boolean {
        return isEngaged
    }

    /**
     * This is nullable, so an event may carry no type. The names it is meant to hold are in
     * AnalyticsEventType, but nothing here checks that.
     */
    fun getEventType(): String? {
        return eventType
    }

    fun getSource(): String? {
        return source
    }

    fun getSource_id(): String? {
        return source_id
    }

    fun getInjection_timestamp(): Long? {
        return injection_timestamp
    }

}
