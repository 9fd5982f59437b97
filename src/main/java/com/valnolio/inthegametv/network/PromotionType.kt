/*
 * Enumerates the two promotion kinds, display and flip.
 */
package com.valnolio.inthegametv.network

enum class PromotionType {
	DISPLAY,
	FLIP
}
