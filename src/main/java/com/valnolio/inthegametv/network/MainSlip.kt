package com.valnolio.inthegametv.network

///slip~x<MainSlip>~F<generalSettings@GeneralSettings,logoSettings@LogoSettings,questionSetings@QuestionSettings,answerSettings@AnswerSettings,timerSettings@TimerSettings>
data class MainSlip(
    val generalSettings: GeneralSettings?,
    val logoSettings: LogoSettings?,
    val questionSetings: QuestionSettings?,
    val answerSettings: AnswerSettings?,
    val timerSettings: TimerSettings?
)
