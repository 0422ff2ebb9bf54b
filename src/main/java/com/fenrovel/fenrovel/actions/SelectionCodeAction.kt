/*
 * Asks the FenroVel tool window to handle a selection request. The action passes a message with
 * type selectionFenroVel and command select to the window's shared instance.
 */
package com.fenrovel.fenrovel.actions

import com.fenrovel.fenrovel.fenroVelToolWindow.FenroVelToolWindow
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.launch

class SelectionCodeAction : AnAction("FenroVel: Selection Code") {

    override fun actionPerformed(e: AnActionEvent) {
        val fenroVelToolWindow = FenroVelToolWindow.getInstance()
        val message: Map<String, String> = mapOf("type" to "selectionFenroVel", "command" to "select")
        // The launch returns at once, so actionPerformed does not wait for the handler to finish.
        fenroVelToolWindow.scope.launch { fenroVelToolWindow.handleIncomingMessage(message) }
    }

}
