/*
 * Two constants with no fields; FROM_BOTTOM has ordinal 0 and FROM_RIGHT has ordinal 1.
 */
package com.valnolio.inthegametv

/**
 * How a slip enters and leaves: from the bottom edge or from the right edge.
 */
enum class ITGAnimationType {
    FROM_BOTTOM,
    FROM_RIGHT
}
