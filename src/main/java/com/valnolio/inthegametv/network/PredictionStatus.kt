/*
 * The three outcomes that PredictionDetails.getStatus returns.
 */
package com.valnolio.inthegametv.network

enum class PredictionStatus {
    WIN,
    LOST,
    PENDING
}
