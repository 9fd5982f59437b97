/*
 * Formats a point count for display, shortening any value whose integer part has five or more
 * characters to whole thousands with a K suffix.
 */
package com.valnolio.inthegametv.utils

import kotlin.math.roundToInt

object PointUtils {

    // Callers also write PointUtils.x(receiver, ...): these forward to the extensions below (JVM names kept apart).
    @JvmName("formatPointsOf") fun formatPoints(points: Double) = points.formatPoints()
    private const val MIN_K_POINTS_LENGTH = 4L
    private const val K_POINTS = 1000f
    private const val K_LABEL = "K"

    fun Double.formatPoints(): String {
        val pointsText = toInt().toString()
        // The length counts digits plus any minus sign: 12345.9 truncates to 12345, which has five
        // characters, becomes 12.345 and rounds to "12K", while 9999.7 stays "9999".
        val formattedText = if (pointsText.length > MIN_K_POINTS_LENGTH) {
            val kPoints = toInt() / K_POINTS
            val formattedPoints = kPoints.roundToInt()
            "$formattedPoints$K_LABEL"
        } else {
            pointsText
        }
        return formattedText
    }
}
