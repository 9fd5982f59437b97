package com.valnolio.inthegametv.network

data class InjectionLog(
    val id: String,
    val timestamp: Long
) {
    // Same id and timestamps less than 2 apart count as the same injection
    fun matches(log: InjectionLog): Boolean {
        // For example, timestamps 100 and 101 match, but 100 and 102 do not.
        return this.id == log.id && Math.abs(this.timestamp - log.timestamp) < 2
    }
}
