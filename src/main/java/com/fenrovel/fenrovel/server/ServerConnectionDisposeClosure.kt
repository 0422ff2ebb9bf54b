/*
 * Checks isProcessTerminated every 100 ms and returns once it is true; nothing here bounds the
 * wait, so a caller needing a limit must wrap it in a timeout.
 */
package com.fenrovel.fenrovel.server

import com.intellij.execution.process.OSProcessHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Polls until the server process has terminated.
internal class ServerConnectionDisposeClosure(
    private val process: OSProcessHandler
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (!process.isProcessTerminated) {
            delay(100)
        }
    }
}
