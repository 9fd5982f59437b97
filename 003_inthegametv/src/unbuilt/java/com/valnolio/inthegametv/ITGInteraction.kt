/*
 * Shared contract: optional analytics info and a hook that marks the implementer as closing.
 */
package com.valnolio.inthegametv

interface ITGInteraction {

    val analyticsInfo: AnalyticsInfo?

    fun setIsClosing()
}
