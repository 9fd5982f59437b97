package com.valnolio.inthegametv.utils

import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast

object DateUtils {

    // Callers also write DateUtils.x(receiver, ...): these forward to the extensions below (JVM names kept apart).
    @JvmName("millisToHoursOf") fun millisToHours(millis: Long) = millis.millisToHours()

    private const val MILLIS_IN_HOUR = 60 * 60 * 1000f

    /**
     * Rounds to the nearest hour with a floor of 1, so 5,400,000 ms gives 2 and zero gives 1.
     */
    fun Long.millisToHours(): Long {
        // Take at least one hour
        return (this / MILLIS_IN_HOUR).roundToLong().coerceAtLeast(1)
    }
}
