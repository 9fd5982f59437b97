/*
 * Stores the user token, phone, a close counter and a closed-until time in the app's private
 * SharedPreferences file, which is named after the package. Every write uses commit, so it
 * finishes before the method returns, and the setters report whether it succeeded.
 */
package com.valnolio.inthegametv

import android.content.Context
import android.content.SharedPreferences
import com.valnolio.inthegametv.network.CloseOption

class ITGPreferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    fun setUserToken(token: String): Boolean {
        return prefs.edit().putString(USER_TOKEN, token).commit()
    }

    fun clearUserToken(): Boolean {
        // A null value removes the key, so getUserToken returns null afterwards.
        return prefs.edit().putString(USER_TOKEN, null).commit()
    }

    fun getUserToken(): String? {
        return prefs.getString(USER_TOKEN, null)
    }

    fun setPhone(phone: String): Boolean {
        return prefs.edit().putString(USER_PHONE, phone).commit()
    }

    fun getPhone(): String? {
        return prefs.getString(USER_PHONE, null)
    }

    /**
     * A stored -1 means the counter is disabled and is returned unchanged; otherwise the count
     * goes up by one, so 0 becomes 1 and 1 becomes 2.
     */
    fun incrementCloseCounter(): Int {
        val count = prefs.getInt(CLOSE_COUNTER, 0)
        if (count == -1) {
            return count
        }
        val increment = count + 1
        prefs.edit().putInt(CLOSE_COUNTER, increment).commit()
        return increment
    }

    fun resetCloseCounter() {
        prefs.edit().putInt(CLOSE_COUNTER, 0).commit()
    }

    fun disableCloseCounter() {
        prefs.edit().putInt(CLOSE_COUNTER, -1).commit()
    }

    /**
     * NEXT only disables the counter and returns false. DAY stores now plus 86,400,000 ms (24 h),
     * WEEK stores now plus 604,800,000 ms (7 days), and any other option stores -1.
     */
    fun setClosed(option: CloseOption): Boolean {
        if (option == CloseOption.NEXT) {
            disableCloseCounter()
            return false
        }

        val current = System.currentTimeMillis()
        val timestamp = when (option) {
            CloseOption.DAY -> current + 86400000
            CloseOption.WEEK -> current + 604800000
            else -> -1L
        }
        return prefs.edit().putLong(CLOSED_TIMESTAMP, timestamp).commit()
    }

    /**
     * 0 means the time was never set, -1 means closed with no end, and any other value means
     * closed until that time passes.
     */
    fun isClosed(): Boolean {
        val timestamp = prefs.getLong(CLOSED_TIMESTAMP, 0L)
        return when {
            timestamp == 0L -> false
            timestamp == -1L -> true
            else -> timestamp > System.currentTimeMillis()
        }
    }
}
