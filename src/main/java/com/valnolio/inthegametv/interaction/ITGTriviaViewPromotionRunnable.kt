/*
 * Runnable that asks the trivia view, if it is not null, to show the given promotion.
 */
package com.valnolio.inthegametv.interaction

import com.valnolio.inthegametv.network.Promotion

internal class ITGTriviaViewPromotionRunnable(
    private val triviaView: ITGTriviaView?,
    private val promotion: Promotion
) : Runnable {
    override fun run() {
        triviaView?.showPromotion(promotion)
    }
}
