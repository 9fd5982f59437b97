/*
 * Immutable poll record whose helpers pick out and read its smart-TV prize promotion.
 */
package com.valnolio.inthegametv

data class Poll(
    val name: String,
    val id: String,
    val question: String,
    val questionType: String,
    val type: String,
    val hideButtons: Int,
    val image: String,
    val time_limit: Int,
    val viewType: String,
    val status: String,
    val answers: List<PollAnswer>,
    val prizes: List<Promotion>,
    val expoints: String
) {
    /**
     * Returns the first prize with clientType "smartTV", or null when none matches or the list is
     * empty.
     */
    fun getPromotion(): Promotion? = prizes.firstOrNull { it.clientType == "smartTV" }
    fun showPromotionAtStart() = getPromotion()?.showAtStart() ?: false
    /**
     * Falls back to 5 when there is no smart-TV promotion.
     */
    fun getAutoCloseTime() = getPromotion()?.autoCloseTime ?: 5
}
