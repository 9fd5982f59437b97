/*
 * Holds one trivia question with its answers and timing, and picks its smart-TV promotion to drive
 * start display and auto-close time.
 */
package com.valnolio.inthegametv

data class TriviaQuestion(
    val id: String,
    val question: String,
    val answers: List<AnswerDetail>,
    val category: String,
    val timePerQuestion: Int,
    val delayUntilAnswer: Int,
    var prizes: List<Promotion>?,
) {
    /**
     * Null when prizes is null or no entry has clientType "smartTV".
     */
    val promotion: Promotion?
        get() = prizes?.firstOrNull { it.clientType == "smartTV" }

    fun showPromotionAtStart(): Boolean {
        return promotion?.showAtStart() ?: false
    }

    fun getAutoCloseTime(): Int {
        // Falls back to 5 when there is no smart-TV promotion.
        return promotion?.autoCloseTime ?: 5
    }
}
