package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope

/**
 * Sends a command message to the FenroVel tool window.
 *
 * @param window The FenroVel tool window instance.
 * @param message The message to send.
 */
internal class FenroVelToolWindowSendCommandWithTypeClosure(
        private val window: FenroVelToolWindow,
        private val message: Map<String, Any?>
) : suspend (CoroutineScope) -> Unit {

    /**
     * Unlike the auto-select variant, exceptions from sendMsg are not caught here and reach the
     * caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Send the message using the sendMsg method of FenroVelToolWindow
        window.sendMsg(message)
    }
}
