/*
 * Recursively turns a JSONObject into a Map, converting nested objects to maps, arrays to lists
 * and JSON null to Kotlin null.
 */
package com.valnolio.inthegametv.utils

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMap(): Map<String, Any?> = keys()
    .asSequence()
    .associateWith { key ->
        when (val value = get(key)) {
            is JSONArray -> {
                // Index-keyed object so nested elements are converted recursively too
                val map = (0 until value.length()).associate { Pair(it.toString(), value.get(it)) }
                JSONObject(map).toMap().values.toList()
            }
            is JSONObject -> value.toMap()
            // NULL is matched by equality, so a JSON null becomes Kotlin null rather than the
            // sentinel object.
            JSONObject.NULL -> null
            else -> value
        }
    }
