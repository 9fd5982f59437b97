/*
 * Models a rating and derives values from its raw fields: the option count is parsed from text,
 * and the first smart-TV promotion in the prize list decides whether the promotion shows at start.
 */
package com.valnolio.inthegametv

// Models
data class Rating(val name: String, val id: String, val description: String, val icon: String ,
                  val optionsNumber: String, var averageRate: Double?, var totalPeople: Int, var totalPoints: Int,
                  val prizes: List<Promotion> , var expoints: String) {

    fun getOptionsCount(): Int {
        // Empty or non-numeric text gives 0 instead of throwing.
        return optionsNumber.toIntOrNull() ?: 0
    }

    fun getPromotion(): Promotion? {
        return prizes.firstOrNull { it.clientType == "smartTV" }
    }

    fun showPromotionAtStart(): Boolean {
        return getPromotion()?.showAtStart() ?: false
    }
}

typealias PromotionId = String
typealias RatingId = String
typealias RatingOptionId = String
typealias MediaId = String
typealias MediaURL = String
