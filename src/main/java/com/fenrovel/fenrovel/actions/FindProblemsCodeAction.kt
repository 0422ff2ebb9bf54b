/*
 * Menu action that asks the FenroVel tool window to find problems by handing it a map with type
 * "findProblemsFenroVel" and command "findProblems".
 */
package com.fenrovel.fenrovel.actions

import com.fenrovel.fenrovel.fenroVelToolWindow.FenroVelToolWindow
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.launch

class FindProblemsCodeAction : AnAction("FenroVel: Find Problems") {
    override fun actionPerformed(e: AnActionEvent) {
        val toolWindow = FenroVelToolWindow.getInstance()
        val message = mapOf(
            "type" to "findProblemsFenroVel",
            "command" to "findProblems"
        )
        // Launching on the tool window's scope lets actionPerformed return without waiting.
        toolWindow.scope.launch {
            toolWindow.handleIncomingMessage(message)
        }
    }
}
