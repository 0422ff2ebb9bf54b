/*
 * Starts the application, polls once per second until the server reports ready, then suspends
 * forever so the process keeps running. A separate helper stops the servers. Failures, including a
 * readiness wait over 30 seconds, are logged rather than rethrown.
 */
package com.fenrovel.fenrovel

import com.fenrovel.fenrovel.init.ApplicationInit
import com.fenrovel.fenrovel.server.ServerConnection
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("Application")

fun main() {
    runBlocking {
        try {
            val application = ApplicationInit()
            application.initialize()
            // Wait up to 30 seconds for the server to report ready
            withTimeout(30000) {
                while (!ServerConnection.isServerReady()) {
                    delay(1000)
                }
            }
            logger.info("Aplicación iniciada correctamente")
            // Keep the process alive
            while (true) {
                delay(Long.MAX_VALUE)
            }
        } catch (e: Exception) {
            logger.error("Error al iniciar la aplicación", e)
        }
    }
}

/**
 * Blocks the calling thread until stopServers finishes; any exception is logged and not
 * propagated.
 */
fun shutdownApplication(application: ApplicationInit) {
    runBlocking {
        try {
            application.stopServers()
            logger.info("Todos los servidores y conexiones detenidos")
        } catch (e: Exception) {
            logger.error("Error al detener los servidores", e)
        }
    }
}
