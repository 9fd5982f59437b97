/*
 * SharedPreferences key names used by ITGPreferences, exposed to Java under a fixed class name.
 */
@file:JvmName("ITGPreferencesKt")

package com.valnolio.inthegametv

internal const val USER_TOKEN = "userToken"
internal const val USER_PHONE = "userPhone"

internal const val CLOSED_TIMESTAMP = "closed_limit_timestamp"

internal const val CLOSE_COUNTER = "closeSequence"
