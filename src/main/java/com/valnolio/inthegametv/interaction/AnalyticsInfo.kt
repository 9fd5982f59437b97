/*
 * Names the analytics module, an optional submodule and a sponsor that defaults to null.
 */
package com.valnolio.inthegametv.interaction

data class AnalyticsInfo(
    val module: String,
    val submodule: String?,
    val sponsor: String? = null
)
