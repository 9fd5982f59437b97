/*
 * Records an injection by id and timestamp so that two logs can be compared.
 */
package com.valnolio.inthegametv

data class InjectionLog(
        val id: String,
        val timestamp: Long
) {
    fun matches(log: InjectionLog): Boolean {
        if (this.id != log.id) {
            return false
        }

        val timeDiff = this.timestamp - log.timestamp
        // The strict, symmetric tolerance means 100 and 101 match, but 100 and 102 do not.
        if (Math.abs(timeDiff) < 2) {
            return true
        }

        return false
    }
}
