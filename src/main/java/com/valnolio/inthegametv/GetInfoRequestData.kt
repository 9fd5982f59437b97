/*
 * Fields of a get-info request that identify the broadcaster and channel.
 */
package com.valnolio.inthegametv

data class GetInfoRequestData(
    val broadcasterName: String,
    val channelId: String
);
