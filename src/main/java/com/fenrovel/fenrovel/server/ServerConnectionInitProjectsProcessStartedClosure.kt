package com.fenrovel.fenrovel.server

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Polls until the output listener reports that the process has started.
internal class ServerConnectionInitProjectsProcessStartedClosure(
    private val processStarted: AtomicReference<Boolean?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Null and false both keep waiting; only true ends the loop. The caller bounds this with
        // withTimeout.
        while (processStarted.get() != true) {
            delay(100)
        }
    }
}
