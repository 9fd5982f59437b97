/*
 * Describes a promotion and derives its display type, screen position and delay from fixed rules
 * and the raw fields.
 */
package com.valnolio.inthegametv.network

data class Promotion(
	val name: String,
	val streamers: List<Any?>,
	val type: String,
	val itemType: String,
	val items: List<Any?>,
	val sponsor: Sponsor,
	val smart_tv_img: String?,
	val position: String,
	val specificPages: Int
) {
	val promotionType: PromotionType
		get() {
			return PromotionType.DISPLAY
		}

	/**
	 * Any key not in PromotionPosition, such as "top", falls back to LEFT.
	 */
	val promotionPosition: PromotionPosition
		get() = PromotionPosition.valueOfKey(position) ?: PromotionPosition.LEFT

	val delay: Long
		get() {
			return 800
		}
}
