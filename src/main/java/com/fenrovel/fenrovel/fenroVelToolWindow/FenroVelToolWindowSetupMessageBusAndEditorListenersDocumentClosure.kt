/*
 * DocumentListener that, on every document change, publishes onSelectionChanged on the project's
 * ChatMessageListener topic; the event itself is not passed on, and syncPublisher delivers before
 * documentChanged returns.
 */
package com.fenrovel.fenrovel.fenroVelToolWindow

import com.fenrovel.fenrovel.actions.ChatMessageListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project

class FenroVelToolWindowSetupMessageBusAndEditorListenersDocumentClosure internal constructor(
        private val project: Project
) : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
        project.messageBus.syncPublisher(ChatMessageListener.TOPIC).onSelectionChanged()
    }
}
