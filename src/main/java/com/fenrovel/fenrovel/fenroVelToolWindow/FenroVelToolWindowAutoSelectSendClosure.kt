/*
 * Suspend block that sends one message map to the tool window through window.sendMsg.
 */
package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope

internal class FenroVelToolWindowAutoSelectSendClosure(
    private val window: FenroVelToolWindow,
    private val message: Map<String, Any?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            window.sendMsg(message)
        } catch (e: Exception) {
            // Failures are logged and swallowed, so the calling coroutine carries on.
            window.logger.error("Error in sendMsg", e)
        }
    }
}
