/*
 * Holds one chat message; id and timestamp are var, so they can change after construction.
 */
package com.valnolio.inthegametv.network

data class ChatMessage(var id: String?, val text: String, val userName: String, val channelId: String?, val userId: String?, val avatar: String?, val approved: Boolean?, var timestamp: Long?) {
    /**
     * Splits on single spaces, so "a  b" gives three items, one of them empty.
     */
    val content: List<String>
        get() = text.split(" ")
}
