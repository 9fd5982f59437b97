/*
 * Declares four enum constants whose ordinals run from NEXT (0) to FOREVER (3).
 */
package com.valnolio.inthegametv.network

enum class CloseOption {
    NEXT, DAY, WEEK, FOREVER
}
