/*
 * Holds cheers keyed by string; categories returns only the map's values and drops the keys.
 */
package com.valnolio.inthegametv.network

data class CheersResponse(val cheers: Map<String, AvatarCategory>) {
	val categories: List<AvatarCategory>
		get() = cheers.values.toList()
}
