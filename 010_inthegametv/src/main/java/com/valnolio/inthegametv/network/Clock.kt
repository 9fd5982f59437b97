package com.valnolio.inthegametv.network

data class Clock(
    val id: String,
    val module: String,
    val time: Int,
    val timeToStay: Int,
    val isPause: Boolean,
    val close_post_interaction: Boolean,
    val once_per_user: Boolean?,
    val smartTV:Boolean?,
    val feedbackTime:Long?,
    val conditional:Conditional?,
    val simpleModule:String?
)
