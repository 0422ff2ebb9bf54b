/*
 * Menu action that asks the FenroVel tool window to document code by handing it a map with type
 * "documentFenroVel" and command "document".
 */
package com.fenrovel.fenrovel.actions

import com.fenrovel.fenrovel.fenroVelToolWindow.FenroVelToolWindow
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.launch

class DocumentCodeAction : AnAction("FenroVel: Document Code") {
    override fun actionPerformed(e: AnActionEvent) {
        val toolWindow = FenroVelToolWindow.getInstance()
        val message = mapOf(
            "type" to "documentFenroVel",
            "command" to "document"
        )
        // Launching on the tool window's scope lets actionPerformed return without waiting.
        toolWindow.scope.launch {
            toolWindow.handleIncomingMessage(message)
        }
    }
}
