/*
 * Thin wrapper that passes token clearing and close choices on to ITGPreferences.
 */
package com.valnolio.inthegametv

import android.content.Context
import com.valnolio.inthegametv.network.CloseOption

class ITGSettings(context: Context) {

    private val preferences = ITGPreferences(context)

    fun clearUserToken() {
        preferences.clearUserToken()
    }

    /**
     * setClosed works out the stored expiry from the current clock.
     */
    fun userClosedService(type: CloseOption, timestamp: Long) {
        preferences.setClosed(type)
    }
}
