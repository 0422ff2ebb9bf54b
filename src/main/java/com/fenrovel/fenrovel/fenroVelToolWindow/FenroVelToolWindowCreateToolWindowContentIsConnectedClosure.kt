/*
 * Suspend block that returns window.isServerReady() unchanged, so a coroutine builder can ask
 * whether the server is ready.
 */
package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope

internal class FenroVelToolWindowCreateToolWindowContentIsConnectedClosure(
    private val window: FenroVelToolWindow
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return window.isServerReady()
    }
}
