/*
 * Models one injection from the backend, and getInjectionLog reduces it to the id and
 * injection_timestamp pair that InjectionLog.matches compares.
 */
package com.valnolio.inthegametv.network

data class Injection(
    val id: String,
    val module: String,
    val injection_timestamp: Long,
    val timeToStay: Int,
    val active: Boolean,
    val isPause: Boolean,
    val close_post_interaction: Boolean?,
    val once_per_user: Boolean?,
    val smartTV: Boolean?,
    val feedbackTime: Long?,
    val conditional: Conditional?,
    val simpleModule: String?,
){
    fun getInjectionLog() = InjectionLog(id, injection_timestamp)
}
