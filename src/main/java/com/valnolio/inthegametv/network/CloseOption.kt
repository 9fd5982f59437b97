/*
 * Lists the close choices for a popup plus how it was closed; the companion helpers give the
 * duration choices in display order, leaving out OPEN, EXIT and CLOSED_PROGRAMMATICALLY.
 */
package com.valnolio.inthegametv.network

enum class CloseOption {
    NEXT, DAY, WEEK, FOREVER, OPEN, EIGHT_HOURS,
    // how a popup was closed: by its button or by the overlay
    EXIT, CLOSED_PROGRAMMATICALLY;

    companion object {
        fun closeValues(): ArrayList<CloseOption> {
            return arrayListOf(
                NEXT,
                DAY,
                WEEK,
                FOREVER,
                EIGHT_HOURS
            )
        }


        /**
         * Same as closeValues but without DAY and with EIGHT_HOURS moved second; each call builds
         * a new mutable list.
         */
        fun closeValuesSlip(): ArrayList<CloseOption> {
            return arrayListOf(
                NEXT,
                EIGHT_HOURS,
                WEEK,
                FOREVER
            )
        }
    }
}
