/*
 * A Runnable that asks the poll view, when present, to show the promotion; a null view skips it.
 */
package com.valnolio.inthegametv.interaction

import com.valnolio.inthegametv.network.Promotion

internal class PromotionDisplay(
        private val pollView: ITGPollView?,
        private val promotion: Promotion
) : Runnable {
    override fun run() {
        pollView?.showPromotion(promotion)
    }
}
