/*
 * Groups four Font settings for question, answer, timer and timer buttons; each may be null.
 */
package com.valnolio.inthegametv.network

data class SlipFont(
    val questionSettings: Font?,
    val answerSettings: Font?,
    val timerSettings: Font?,
    val timerButtonsSettings: Font?
)
