/*
 * Carries one rating's settings and mutable running totals, with the same smart-TV prize lookup
 * that polls use.
 */
package com.valnolio.inthegametv

data class Rating(
    val name: String,
    val id: String,
    val description: String,
    val icon: String,
    val optionsNumber: String,
    var averageRate: Double?,
    var totalPeople: Int,
    var totalPoints: Int,
    val prizes: List<Promotion>,
    var expoints: String?
) {
    /**
     * A non-numeric optionsNumber such as "five" gives 0 rather than throwing.
     */
    val optionsCount: Int
        get() = optionsNumber.toIntOrNull() ?: 0

    val promotion: Promotion?
        get() = prizes.firstOrNull { it.clientType == "smartTV" }

    fun showPromotionAtStart(): Boolean = promotion?.showAtStart() ?: false
}
