/*
 * Keeps the most recent chat messages in a capped list and notifies an optional listener after
 * each one is added.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.ChatMessage

class ChatManager {
    // MARK: - Model
    private val maxMessages = 30
    private var messages = ArrayList<ChatMessage>()

    fun getMessages(): List<ChatMessage> = messages

    // MARK: - Delegate
    var listener: ChatListener? = null

    // MARK: - Actions
    fun addMessage(message: ChatMessage) {
        messages.add(message)

        if (messages.size > maxMessages)
            // Adding a 31st message drops index 0, so the size stays at 30.
            messages.removeFirst()

        listener?.didReceiveMessage(message)
    }


    // MARK: - Listener
    interface ChatListener {
        fun didReceiveMessage(message: ChatMessage)
    }
}
