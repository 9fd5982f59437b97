/*
 * Handles the result of a buy-by-SMS request: optionally saves the phone number to the overlay's
 * preferences, then on the UI thread reports success to whichever overlay view is showing.
 */
package com.valnolio.inthegametv

import android.app.Activity
import com.valnolio.inthegametv.interaction.ITGProductView
import com.valnolio.inthegametv.interaction.ITGUserAreaView
import com.valnolio.inthegametv.network.BuyProductResponse

internal class DidRequestBuySMSCallback(private val save: Boolean, private val overlay: com.valnolio.inthegametv.ITGOverlayView, private val phone: String?) : kotlin.Function2<BuyProductResponse?, Throwable?, kotlin.Unit> {
    override fun invoke(p1: BuyProductResponse?, p2: Throwable?) {
        // A null response or any status other than exactly "success" counts as failure.
        val success = p1?.status == "success"

        if (save) {
            phone?.let { overlay.preferences.setPhone(it) }
        }

        val context = overlay.context

        (context as? Activity)?.runOnUiThread {
            val popup = overlay.currentPopup
            val interaction = overlay.currentInteraction
            // An open user-area popup wins; the product interaction is updated, and its engage
            // analytics sent, only when no such popup is showing.
            if (popup is ITGUserAreaView) {
                popup.didSendSMS(success)
            }
            else if (interaction is ITGProductView) {
                interaction.didSendSMS(success)

                interaction.getAnalyticsInfo()?.let {
                    overlay.sendAnalyticsEvent(it, "engage")
                }
            }
        }

    }
}
