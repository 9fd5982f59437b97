/*
 * Lists promotion screen positions, each tied to a lowercase key.
 */
package com.valnolio.inthegametv.network

enum class PromotionPosition(val key: String) {
	LEFT("left"),
	CENTER("center"),
	RIGHT("right");

	companion object {
		/**
		 * The match is exact and case-sensitive, and it returns null when no key matches.
		 */
		fun valueOfKey(key: String) = values().firstOrNull { it.key == key }
	}
}
