/*
 * ApiRoutes.initialize receives the jetBrainsPort as a string plus this connection; the scope
 * argument is unused.
 */
package com.fenrovel.fenrovel.server

import com.fenrovel.fenrovel.routes.ApiRoutes
import kotlinx.coroutines.CoroutineScope

internal class ServerConnectionInitComponentClosure(
    private val connection: ServerConnection
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ApiRoutes.initialize(ServerConnection.jetBrainsPort.toString(), connection)
    }
}
