/*
 * Starts the server components on a background coroutine and shuts them down on request, logging
 * the outcome of each. Startup and shutdown both go through ServerConnection, and exceptions from
 * either are logged instead of being rethrown.
 */
package com.fenrovel.fenrovel.init

import com.fenrovel.fenrovel.server.ServerConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ApplicationInit {
    private val logger: Logger = LoggerFactory.getLogger(ApplicationInit::class.java)
    private val scope = CoroutineScope(Dispatchers.Default)

    fun initialize() {
        logger.info("TuPlugin está iniciando")
        // The launch returns at once, so initialize finishes before the servers are up.
        scope.launch {
            startServers()
        }
    }

    private suspend fun startServers() {
        try {
            println("entramos al startServer de ServerConnection")
            ServerConnection.initComponent()

            logger.info("Servidores iniciados y listos correctamente")
        } catch (e: Exception) {
            logger.error("Error al iniciar los servidores", e)
        }
    }

    /**
     * Unlike initialize, this suspends the caller until dispose has finished.
     */
    suspend fun stopServers() {
        try {
            ServerConnection.dispose()
            logger.info("Servidores detenidos correctamente")
        } catch (e: Exception) {
            logger.error("Error al detener los servidores", e)
        }
    }
}
