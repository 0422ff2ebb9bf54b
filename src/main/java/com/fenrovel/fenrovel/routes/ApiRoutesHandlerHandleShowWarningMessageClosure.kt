/*
 * Logs whether an HTTP response had status 200, printing to stdout and to the handler's logger;
 * any other status is logged as a warning.
 */
package com.fenrovel.fenrovel.routes

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CoroutineScope

internal class ApiRoutesHandlerHandleShowWarningMessageClosure(
    private val response: HttpResponse,
    private val handler: ApiRoutesHandler
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (response.status == HttpStatusCode.OK) {
                println("respondió 200")
                handler.logger.info("Status OK: 200")
            } else {
                println("Respuesta inesperada: ${response.status}")
                handler.logger.warn("Respuesta inesperada: ${response.status}")
            }
        } catch (e: Exception) {
            // Exceptions here go only to stdout, not to the logger, and are not rethrown.
            println("Error al procesar la respuesta: ${e.message}")
        }
    }
}
