/*
 * Offers host apps a smaller surface over ITGPreferences: a full per-user reset, recording a close
 * choice, and the four block flags, each delegated straight to the preferences.
 */
package com.valnolio.inthegametv

import android.content.Context
import com.valnolio.inthegametv.network.CloseOption

class ITGSettings(context: Context) {
    private val preferences = ITGPreferences(context)

    /**
     * Besides the token, clears wagers, country code and phone, zeroes the close counter
     * (re-enabling it if it held -1) and reopens the overlay.
     */
    fun clearUserToken() {
        preferences.clearUserToken()
        preferences.clearWagers()
        preferences.clearCountryCode()
        preferences.clearPhone()
        preferences.resetCloseCounter()
        preferences.resetClosed()
    }

    fun userClosedService(type: CloseOption, timestamp: Long, disableCloseCounterIfPossible: Boolean = true) {
        // setClosed derives any expiry from the option and the current time.
        preferences.setClosed(type, disableCloseCounterIfPossible)
    }

    fun setBlockMenu(block: Boolean) = preferences.setBlockMenu(block)
    fun setBlockSidebar(block: Boolean) = preferences.setBlockSidebar(block)
    fun setBlockSlip(block: Boolean) = preferences.setBlockSlip(block)
    fun setBlockNotifications(block: Boolean) = preferences.setBlockNotifications(block)

    fun getBlockMenu(): Boolean = preferences.getBlockMenu()
    fun getBlockSidebar(): Boolean = preferences.getBlockSidebar()
    fun getBlockSlip(): Boolean = preferences.getBlockSlip()
    fun getBlockNotifications(): Boolean = preferences.getBlockNotifications()
}
