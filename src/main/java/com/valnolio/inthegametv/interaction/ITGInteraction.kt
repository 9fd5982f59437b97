/*
 * The contract every interaction panel meets: translation, focus entry, closing state, analytics,
 * points, an id and orientation, plus a default bottom margin that makes room for a promotion
 * sidebar.
 */
package com.valnolio.inthegametv.interaction

import android.view.View
import com.valnolio.inthegametv.network.ITGPointsInfo
import com.valnolio.inthegametv.network.PromotionPosition
import com.valnolio.inthegametv.utils.Translation

/**
 * Alpha values for an item without focus and an item with focus.
 */
const val NOT_FOCUSED_ITEM_ALPHA = 0.55F
const val FOCUSED_ITEM_ALPHA = 1.0F

interface ITGInteraction {
    var translation: Translation
    fun getInitialFocusView(): View
    val slipViewHeight: Int
    var promotionView: PromotionView?
    fun startFocus()
    fun setIsClosing()
    fun getAnalyticsInfo(): AnalyticsInfo?
    fun updatePoints(info: ITGPointsInfo)
    fun getID(): String
    fun isPortrait(): Boolean

    /**
     * The margin is the slip height, plus the promotion height when the promotion sits on the
     * trailing side (right in LTR, left in RTL). For example, a slip of 200 and a promotion of 120
     * give 320 in LTR with `RIGHT`, 200 with `LEFT`, and 200 when there is no promotion view.
     */
    fun marginBottomForSidebar(): Int {
        return promotionView?.let {
            val isSlipUnderSidebar = if (translation.isRTL()) {
                it.promotionPosition == PromotionPosition.LEFT
            } else {
                it.promotionPosition == PromotionPosition.RIGHT
            }
            if (isSlipUnderSidebar)
                slipViewHeight + it.promotionViewHeight
            else
                slipViewHeight
        } ?: slipViewHeight
    }
}
