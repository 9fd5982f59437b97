/*
 * Carries one poll's question, answers and prizes; the promotion getter picks the smart-TV prize,
 * which decides whether the promotion appears at the start.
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
    val promotion: Promotion?
        get() = prizes.firstOrNull { it.clientType == "smartTV" }

    /**
     * Yields false when no prize has clientType "smartTV", so a poll without such a prize never
     * shows a promotion at start.
     */
    fun showPromotionAtStart(): Boolean = promotion?.showAtStart() ?: false
}
