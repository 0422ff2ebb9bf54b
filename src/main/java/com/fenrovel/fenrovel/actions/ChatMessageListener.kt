/*
 * Declares a message-bus topic that tells subscribers about incoming chat maps and about changes
 * to the editor or the selection.
 */
package com.fenrovel.fenrovel.actions

import com.intellij.util.messages.Topic

interface ChatMessageListener {
    fun onMessageReceived(message: Map<String, Any>)
    fun onEditorChanged()
    fun onSelectionChanged()

    companion object {
        val TOPIC =
                Topic.create(
                        "Chat Message Listener",
                        ChatMessageListener::class.java
                )
    }
}
