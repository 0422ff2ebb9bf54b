/*
 * Output listener that feeds the two flags polled by the startup code: each text chunk is logged
 * and scanned for marker substrings.
 */
package com.fenrovel.fenrovel.server

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.util.Key
import java.util.concurrent.atomic.AtomicReference

// Watches the server output to detect a port conflict or a successful start.
class ServerConnectionInitProjectsProcessListenerClosure(
    private val serverError: AtomicReference<Boolean?>,
    private val processStarted: AtomicReference<Boolean?>
) : ProcessAdapter() {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        ServerConnection.logger.info("Servidor output: ${event.text}")
        // EADDRINUSE sets processStarted as well, so the startup wait ends at once and the caller
        // then checks serverError.
        if (event.text.contains("EADDRINUSE")) {
            ServerConnection.logger.error("Puerto en uso detectado")
            serverError.set(true)
            processStarted.set(true)
        }
        if (event.text.contains("Ready in")) {
            ServerConnection.logger.info("Servidor iniciado correctamente")
            processStarted.set(true)
        }
    }

    override fun processTerminated(event: ProcessEvent) {
        ServerConnection.logger.info("Proceso del servidor terminado con código de salida: ${event.exitCode}")
        // A non-zero exit without a port clash resets processStarted to false, so a startup wait
        // still running keeps waiting until its timeout.
        if (event.exitCode != 0 && serverError.get() != true) {
            processStarted.set(false)
        }
    }
}
