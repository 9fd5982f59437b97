/*
 * Pairs a poll with its result and wager outcome to derive a win, loss or pending status.
 */
package com.valnolio.inthegametv.network

data class PredictionDetails(
    val prediction: Poll,
    val result: PredictionResult?,
    val wager: Int?,
    val wagerWin: Int?,
    val didWin: Boolean?
) {
    fun getStatus(): PredictionStatus {
        // A null result or any status other than "finished" gives PENDING; once finished, a null
        // didWin counts as LOST.
        if (this.result?.status == "finished") {
            return if (didWin == true) {
                PredictionStatus.WIN
            } else PredictionStatus.LOST
        }
        return PredictionStatus.PENDING
    }
}
