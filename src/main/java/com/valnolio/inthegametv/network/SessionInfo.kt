/*
 * Mutable session state: user and totalCredits may be null, while channel, broadcaster,
 * environment and language are required.
 */
package com.valnolio.inthegametv.network

data class SessionInfo(
    var user: User?,
    var totalCredits: Double?,
    var channelID: String,
    var broadcaster: String,
    var environment: ITGEnvironment,
    var language: String,
)
