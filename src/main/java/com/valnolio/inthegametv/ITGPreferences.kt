/*
 * Persists per-user state in a private SharedPreferences file: the token, phone and country code,
 * wagers, a close counter, the close choice with its expiry, and four block flags. Most writers
 * commit synchronously and return the success flag. Wagers go through Gson as a JSON list. Closing
 * uses two keys: the CloseOption name and an expiry timestamp, which isClosed interprets.
 */
package com.valnolio.inthegametv

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.WagerInfo

class ITGPreferences(context: Context) {

    /**
     * The file is named after the host app's package, so every instance in that app reads and
     * writes the same store.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    // Callers also read these as properties, and BuySmsCallback assigns countryCode and phone.
    @get:JvmName("userTokenValue") val userToken: String? get() = getUserToken()
    @get:JvmName("phoneValue") @set:JvmName("phoneAssign") var phone: String?
        get() = getPhone()
        set(value) { if (value == null) clearPhone() else setPhone(value) }
    @get:JvmName("countryCodeValue") @set:JvmName("countryCodeAssign") var countryCode: String?
        get() = getCountryCode()
        set(value) { if (value == null) clearCountryCode() else setCountryCode(value) }
    @get:JvmName("isClosedValue") val isClosed: Boolean get() = isClosed()
    @get:JvmName("blockMenuValue") val blockMenu: Boolean get() = getBlockMenu()
    @get:JvmName("blockSidebarValue") val blockSidebar: Boolean get() = getBlockSidebar()
    @get:JvmName("blockSlipValue") val blockSlip: Boolean get() = getBlockSlip()
    @get:JvmName("blockNotificationsValue") val blockNotifications: Boolean get() = getBlockNotifications()

    fun setUserToken(token: String) = prefs.edit().putString(USER_TOKEN, token).commit()
    /**
     * Putting null removes the key, so getUserToken then returns null.
     */
    fun clearUserToken() = prefs.edit().putString(USER_TOKEN, null).commit()
    fun getUserToken(): String? = prefs.getString(USER_TOKEN, null)

    fun setPhone(phone: String) = prefs.edit().putString(USER_PHONE, phone).commit()

    fun setCountryCode(code: String) = prefs.edit().putString(USER_COUNTRY_CODE, code).commit()
    fun getCountryCode(): String? = prefs.getString(USER_COUNTRY_CODE, null)
    fun clearCountryCode() = prefs.edit().putString(USER_COUNTRY_CODE, null).commit()

    fun getPhone(): String? = prefs.getString(USER_PHONE, null)
    fun clearPhone() = prefs.edit().putString(USER_PHONE, null).commit()

    /**
     * Only the values are saved. getWagers rebuilds the keys from each predictionID, so a map key
     * that differs from its wager's predictionID is not kept.
     */
    fun setWagers(wagers: Map<String, WagerInfo>): Boolean {
        val asList = wagers.map { it.value }
        val json = Gson().toJson(asList)
        return prefs.edit().putString(WAGERS, json).commit()
    }
    fun getWagers(): Map<String, WagerInfo>? {
        val json = prefs.getString(WAGERS, null) ?: return null
        val type = object : TypeToken<List<WagerInfo>>() {}.type
        // A null result from Gson, as for stored JSON null, makes this return null. Malformed JSON
        // throws from Gson instead.
        val wagers = Gson().fromJson<Any>(json, type) as? List<WagerInfo>
        // If two wagers share a predictionID, the later one in the stored list wins.
        return wagers?.associateBy { it.predictionID }?.toMutableMap()
    }
    fun clearWagers() = prefs.edit().remove(WAGERS).commit()

    /**
     * A missing key counts as 0, so the first call stores and returns 1. A stored 2 becomes 3.
     * While disabled, -1 is returned and nothing is written.
     */
    fun incrementCloseCounter(): Int {
        val currentValue = prefs.getInt(CLOSE_COUNTER, 0)
        // -1 marks the counter as disabled
        return if (currentValue == -1) {
            currentValue
        } else {
            currentValue.inc().apply {
                prefs.edit().putInt(CLOSE_COUNTER, this).commit()
            }
        }
    }
    fun resetCloseCounter() {
        prefs.edit().putInt(CLOSE_COUNTER, 0).commit()
    }
    fun disableCloseCounter() {
        prefs.edit().putInt(CLOSE_COUNTER, -1).commit()
    }

    fun getCloseOption(): CloseOption {
        val closeOptionName = prefs.getString(CLOSE_OPTION, null)
        // A missing or unrecognised stored name falls back to OPEN.
        return CloseOption.values().find { it.name == closeOptionName } ?: CloseOption.OPEN
    }

    /**
     * Zeroing the expiry makes isClosed read false.
     */
    fun resetClosed() {
        prefs.edit().putLong(CLOSED_TIMESTAMP, 0).commit()
        prefs.edit().putString(CLOSE_OPTION, CloseOption.OPEN.name).commit()
    }

    fun setClosed(option: CloseOption, disableCloseCounterIfPossible: Boolean = true): Boolean {
        // The name is written asynchronously before the branch, so it is stored on the
        // early-return path too.
        prefs.edit().putString(CLOSE_OPTION, option.name).apply()
        val timestamp: Long = when (option) {
            // These options clear the expiry so isClosed reads false, optionally disable the
            // counter, and return false rather than a commit result.
            CloseOption.NEXT, CloseOption.OPEN, CloseOption.EXIT, CloseOption.CLOSED_PROGRAMMATICALLY -> {
                if (disableCloseCounterIfPossible) {
                    disableCloseCounter()
                }
                prefs.edit().putLong(CLOSED_TIMESTAMP, 0).apply()
                return false
            }
            // 28,800,000 ms is 8 h, 86,400,000 ms is 24 h and 604,800,000 ms is 7 days, each added
            // to the current time.
            CloseOption.EIGHT_HOURS -> System.currentTimeMillis() + 28800000
            CloseOption.DAY -> System.currentTimeMillis() + 86400000
            CloseOption.WEEK -> System.currentTimeMillis() + 604800000
            // -1 means closed without a time limit
            else -> -1L
        }
        return prefs.edit().putLong(CLOSED_TIMESTAMP, timestamp).commit()
    }

    fun getClosedTimestamp(): Long = prefs.getLong(CLOSED_TIMESTAMP, 0)

    /**
     * An unset key reads as 0 and gives false. An expiry of now + 86,400,000 reads true until that
     * moment passes, then false; the expired value is not cleared here.
     */
    fun isClosed(): Boolean {
        val timestamp: Long = prefs.getLong(CLOSED_TIMESTAMP, 0)
        return when (timestamp) {
            0L -> false
            -1L -> true
            else -> timestamp > System.currentTimeMillis()
        }
    }

    fun setBlockMenu(block: Boolean) = prefs.edit().putBoolean(BLOCK_MENU, block).commit()
    fun setBlockSidebar(block: Boolean) = prefs.edit().putBoolean(BLOCK_SIDEBAR, block).commit()
    fun setBlockSlip(block: Boolean) = prefs.edit().putBoolean(BLOCK_SLIP, block).commit()
    fun setBlockNotifications(block: Boolean) = prefs.edit().putBoolean(BLOCK_NOTIFICATIONS, block).commit()

    /**
     * Each block flag defaults to false when never set.
     */
    fun getBlockMenu(): Boolean = prefs.getBoolean(BLOCK_MENU, false)
    fun getBlockSidebar(): Boolean = prefs.getBoolean(BLOCK_SIDEBAR, false)
    fun getBlockSlip(): Boolean = prefs.getBoolean(BLOCK_SLIP, false)
    fun getBlockNotifications(): Boolean = prefs.getBoolean(BLOCK_NOTIFICATIONS, false)
}

/**
 * These strings are the stored keys; renaming one leaves previously saved values unreachable.
 */
private const val USER_TOKEN = "userToken"
private const val USER_PHONE = "userPhone"
private const val USER_COUNTRY_CODE = "countryCode"
private const val CLOSED_TIMESTAMP = "closed_limit_timestamp"
private const val CLOSE_OPTION = "close_option"
private const val CLOSE_COUNTER = "closeSequence"
private const val WAGERS = "wagers"
private const val BLOCK_MENU = "block_menu"
private const val BLOCK_SIDEBAR = "block_sidebar"
private const val BLOCK_SLIP = "block_slip"
private const val BLOCK_NOTIFICATIONS = "block_notifications"
