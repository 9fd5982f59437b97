/*
 * Groups creditPoints and exPoints, both Double, with an integer level.
 */
package com.valnolio.inthegametv.network

data class ITGPointsInfo(
    val creditPoints: Double,
    val exPoints: Double,
    val level: Int
)
