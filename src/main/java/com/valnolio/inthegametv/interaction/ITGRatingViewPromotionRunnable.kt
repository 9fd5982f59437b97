/*
 * Runnable that asks the rating view, if it is not null, to show the given promotion.
 */
package com.valnolio.inthegametv.interaction

import com.valnolio.inthegametv.network.Promotion

internal class ITGRatingViewPromotionRunnable(
    private val ratingView: ITGRatingView?,
    private val promotion: Promotion
) : Runnable {
    override fun run() {
        ratingView?.showPromotion(promotion)
    }
}
