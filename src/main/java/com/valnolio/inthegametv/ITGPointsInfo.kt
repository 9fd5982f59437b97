package com.valnolio.inthegametv

/**
  * Information about the current user progress on the platform levels.
  * @param level Current points level
  * @param creditPoints Credit points
  * @param exPoints Ex points
  */
data class ITGPointsInfo(
    val creditPoints: Double,
    val exPoints: Double,
    val level: Int)
