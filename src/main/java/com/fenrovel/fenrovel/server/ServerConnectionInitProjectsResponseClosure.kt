/*
 * Sends a GET to testUrl with the client from ServerConnection.getHttpClient() and returns the
 * response; the startup probe wraps it in a 5 s timeout.
 */
package com.fenrovel.fenrovel.server

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

internal class ServerConnectionInitProjectsResponseClosure(
    private val testUrl: String
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val client = ServerConnection.getHttpClient()
        return client.get(testUrl)
    }
}
