/*
 * Rating item that parses its string option count, caps it at five and picks random prizes.
 */
package com.valnolio.inthegametv.network

data class Rating (
    val name: String,
    val id : String,
    val description : String,
    val icon : String,
    val halfIcon : String?,
    val emptyIcon : String?,
    val optionsNumber : String,
    var averageRate : Double?,
    var totalPeople : Int,
    var totalPoints : Int,
    val prizes : List<Promotion>?,
    var expoints : String?
) {
    /**
     * Caps the option count at five, so an optionsNumber of "8" gives 5.
     */
    fun max(): Int {
        return Math.min(this.optionsCount, 5)
    }
    val optionsCount : Int
        get() {
            // Non-numeric text gives 0.
            return optionsNumber.toIntOrNull() ?: 0
        }

    /**
     * Each read picks a new random prize, so it is null when prizes is null or empty.
     */
    val promotion: Promotion? get() {
        return this.prizes?.randomOrNull()
    }
    fun showPromotionAtStart(): Boolean {
        return this.promotion != null
    }
}
