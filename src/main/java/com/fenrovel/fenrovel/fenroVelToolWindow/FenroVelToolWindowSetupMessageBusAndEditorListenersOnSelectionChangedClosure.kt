package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the text editor selection in the FenroVel tool window.
 *
 * @param window The FenroVel tool window instance.
 */
internal class FenroVelToolWindowSetupMessageBusAndEditorListenersOnSelectionChangedClosure(
        private val window: FenroVelToolWindow
) : suspend (CoroutineScope) -> Unit {

    /**
     * Selection changes from the bus all go through this one handler instead of sending directly.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Call the onDidChangeTextEditorSelection method in the FenroVelToolWindow class
        window.onDidChangeTextEditorSelection()
    }
}
