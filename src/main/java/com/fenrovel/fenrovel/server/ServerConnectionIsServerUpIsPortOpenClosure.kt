package com.fenrovel.fenrovel.server

import java.net.Socket
import kotlinx.coroutines.CoroutineScope

/**
 * Proporciona utilidades para verificar disponibilidad de puerto.
 */
class ServerConnectionIsServerUpIsPortOpenClosure : suspend (CoroutineScope) -> Boolean {
    /**
     * Verifica si el puerto del servidor está abierto.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        try {
            // A refused or failed connection throws and yields false. use closes the socket right
            // after the check.
            Socket("localhost", ServerConnection.jetBrainsPort).use { it.isConnected }
        } catch (e: Exception) {
            false
        }
}
