/*
 * Bundles a prediction's poll and result with the user's answer, the correct answer, the win flag
 * and optional wager amounts.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.Poll
import com.valnolio.inthegametv.network.PredictionWin

data class NoticeInfo(
    var result: PredictionWin,
    var prediction: Poll,
    var didWin: Boolean,
    var userAnswer: String,
    var correctAnswer: String,
    var wager: Int?,
    var wagerWin: Int?,
)
