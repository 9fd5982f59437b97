/*
 * Names the three event types as compile-time string constants.
 */
package com.valnolio.inthegametv.network

class AnalyticsEventType {
    companion object {
        const val view = "view"
        const val engage = "engage"
        const val close = "close"
    }
}
