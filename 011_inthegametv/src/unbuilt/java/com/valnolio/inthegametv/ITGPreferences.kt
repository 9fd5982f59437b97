/*
 * Keeps one user token under the key userToken in a private SharedPreferences file named after the
 * app's package.
 */
package com.valnolio.inthegametv

import android.content.Context
import android.content.SharedPreferences

class ITGPreferences(context : Context) {

    private val prefs: SharedPreferences =  context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    fun setUserToken(token : String) = prefs.edit().putString("userToken", token).commit()

    fun getUserToken(): String? = prefs.getString("userToken",null)

    /**
     * Storing null removes the key, so getUserToken then returns null; commit writes synchronously
     * and returns whether the write succeeded.
     */
    fun clearUserToken() = prefs.edit().putString("userToken", null).commit()
}
