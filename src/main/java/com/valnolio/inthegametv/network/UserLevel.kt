package com.valnolio.inthegametv.network

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap

data class UserLevel(
    val level: Int,
    val name: String?,
    val expoints: String?,
    val gift_points: String?
) {
    companion object {
        // Callers also write UserLevel.parseAsIntUserLevel(level).
        @JvmName("parseAsIntUserLevelOf") fun parseAsIntUserLevel(level: Any?) = level.parseAsIntUserLevel()

        // The user level may arrive as a number, a JSON string, a UserLevel or a parsed map; falls back to 0.
        fun Any?.parseAsIntUserLevel() = when(this) {
            null -> 0
            is Int -> this
            is String -> {
                try {
                    // Malformed JSON, or JSON that decodes to null, throws here and ends in 0; a
                    // missing level field keeps the int default 0.
                    Gson().fromJson(this, UserLevel::class.java).level
                } catch (ex: Exception) {
                    0
                }
            }
            is UserLevel -> {
                this.level
            }
            is LinkedTreeMap<*, *> -> {
                // Gson reads a JSON number as a Double (1.0); a missing or non-numeric "level" entry
                // gives 0.
                try {
                    (this as Map<String, Any>).getOrDefault("level", 0)?.toString()?.toDoubleOrNull()?.toInt() ?: 0
                } catch (ex: Exception) {
                    0
                }
            }
            else -> 0
        }
    }
}
