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
    val simpleModule:String?,
    val selectedModule: SelectedModule? = null
)

/**
 * A module chosen for a clock; when complementary, it is shown instead of the clock's module.
 */
data class SelectedModule(
    val moduleID: String?,
    val complementarity: Boolean?
)
