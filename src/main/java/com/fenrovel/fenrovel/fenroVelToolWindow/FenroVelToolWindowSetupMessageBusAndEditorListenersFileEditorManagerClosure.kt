/*
 * FileEditorManagerListener that turns each change of the selected editor into an onEditorChanged
 * call on the project's ChatMessageListener topic; the event is dropped, and syncPublisher calls
 * subscribers before selectionChanged returns.
 */
package com.fenrovel.fenrovel.fenroVelToolWindow

import com.fenrovel.fenrovel.actions.ChatMessageListener
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project

class FenroVelToolWindowSetupMessageBusAndEditorListenersFileEditorManagerClosure internal constructor(
        private val project: Project
) : FileEditorManagerListener {
    override fun selectionChanged(event: FileEditorManagerEvent) {
        project.messageBus.syncPublisher(ChatMessageListener.TOPIC).onEditorChanged()
    }
}
