/*
 * Menu action that asks the FenroVel tool window to refactor code by handing it a map with type
 * "refactorFenroVel" and command "refactor".
 */
package com.fenrovel.fenrovel.actions

import com.fenrovel.fenrovel.fenroVelToolWindow.FenroVelToolWindow
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.launch

class RefactorCodeAction : AnAction("FenroVel: Refactor Code") {
    override fun actionPerformed(e: AnActionEvent) {
        val toolWindow = FenroVelToolWindow.getInstance()
        val message = mapOf(
            "type" to "refactorFenroVel",
            "command" to "refactor"
        )
        // Launching on the tool window's scope lets actionPerformed return without waiting.
        toolWindow.scope.launch {
            toolWindow.handleIncomingMessage(message)
        }
    }
}
