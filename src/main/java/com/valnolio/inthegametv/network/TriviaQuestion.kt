/*
 * Holds one trivia question with its answers, category, optional time limit and optional prizes,
 * and exposes a promotion drawn at random from those prizes.
 */
package com.valnolio.inthegametv.network

import kotlin.random.Random

data class TriviaQuestion(
    val id: String,
    val question: String,
    val answers: List<AnswerDetail>,
    val category: String,
    val timePerQuestion: Int?,
    var prizes: List<Promotion>?,
) {

    val promotion: Promotion?
        get() {
            if (prizes == null) return null
            if (prizes?.isNotEmpty() == true) {
                // Each read draws again, so successive reads, including the one in
                // showPromotionAtStart, may return different prizes.
                return prizes?.random(Random)
            }
            return null
        }

    fun showPromotionAtStart(): Boolean {
        return promotion != null
    }
}
