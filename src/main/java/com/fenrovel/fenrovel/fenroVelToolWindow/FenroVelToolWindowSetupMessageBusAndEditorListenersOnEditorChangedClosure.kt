package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the active text editor in the FenroVel tool window.
 *
 * @param window The FenroVel tool window instance.
 */
internal class FenroVelToolWindowSetupMessageBusAndEditorListenersOnEditorChangedClosure(
        private val window: FenroVelToolWindow
) : suspend (CoroutineScope) -> Unit {

    /**
     * No arguments are passed, so the handler's defaults decide how this bus event is treated.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Call the onDidChangeActiveTextEditor method with its default argument
        window.onDidChangeActiveTextEditor()
    }
}
