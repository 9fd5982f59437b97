/*
 * Handles the reply to a buy-by-SMS request. It optionally saves the entered country code and
 * phone number to the overlay's preferences. Then, on the UI thread, it tells the requesting view
 * whether the status was "success" and logs an "engage" analytics event for the product.
 */
package com.valnolio.inthegametv

import android.app.Activity

import com.valnolio.inthegametv.interaction.AnalyticsInfo
import com.valnolio.inthegametv.interaction.ITGPersonalAreaView
import com.valnolio.inthegametv.interaction.ITGProductView
import com.valnolio.inthegametv.interaction.ITGUserAreaView
import com.valnolio.inthegametv.network.BuyProductResponse

internal class BuySmsCallback(
	private val save: Boolean,
	private val overlay: ITGOverlayView,
	private val countryCode: String,
	private val phone: String,
	private val productId: String
): ((BuyProductResponse?, Throwable?) -> Unit) {

	override fun invoke(result: BuyProductResponse?, throwable: Throwable?) {
		// A null result counts as failure, and the throwable is never inspected.
		val status = result?.status == "success"
		if (this.save) {
			overlay.preferences.countryCode = countryCode
			overlay.preferences.phone = phone
		}
		val activity = overlay.context as? Activity
		activity?.runOnUiThread {
			val popup = overlay.currentPopup
			val interaction = overlay.currentInteraction
			// Popups are checked before the current interaction, so an open personal or user area
			// gets the result even while a product view is showing.
			if (popup is ITGPersonalAreaView) {
				popup.didSendSMS(status)
			} else if (popup is ITGUserAreaView) {
				popup.didSendSMS(status)
			} else if (interaction is ITGProductView) {
				interaction.didSendSMS(status)
			}
			overlay.sendAnalyticsEvent(AnalyticsInfo("Products", productId), "engage")
		}
	}
}
