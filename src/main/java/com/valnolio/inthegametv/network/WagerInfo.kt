/*
 * Mutable record of one prediction's optional wager, winnings and win flag.
 */
package com.valnolio.inthegametv.network

data class WagerInfo(var predictionID: String, var wager: Int?, var wagerWin: Int?, var win: Boolean?) {
}
