/*
 * Holds one rating's data as received and derives display values from it: the option count is
 * parsed from a string and capped at five, and the promotion fields come from the first prize
 * whose clientType is "smartTV".
 */
package com.valnolio.inthegametv.network

data class Rating(
  val name: String,
  val id: String,
  val description: String,
  val icon: String,
  val halfIcon: String?,
  val emptyIcon: String?,
  val optionsNumber: String,
  var averageRate: Double?,
  var totalPeople: Int,
  var totalPoints: Int,
  val prizes: List<Promotion>,
  var expoints: String?
) {
  /**
   * With optionsNumber "7" this gives 5, and with a non-numeric value it gives 0.
   */
  fun max(): Int = optionsCount.coerceAtMost(5)

  val optionsCount: Int
    get() = optionsNumber.toIntOrNull() ?: 0

  val promotion: Promotion?
    get() = prizes.firstOrNull { it.clientType == "smartTV" }

  fun showPromotionAtStart(): Boolean = (promotion?.showAtStart() ?: false)

  val autoCloseTime: Int?
    get() = promotion?.autoCloseTime
}
