/*
 * Launches node on standalone/server.js from the serverJs directory and retries the whole launch
 * up to 3 times. Each attempt waits up to 30 s for the output listener to report a start or a port
 * clash, then probes /api/distinct_id on NEXT_SERVER_PORT up to 30 times. Once a probe returns 200
 * it sets ServerConnection.nextUrl and localUrl, gets the HTTP client and initialises the tool
 * window; after 3 failed attempts it throws.
 */
package com.fenrovel.fenrovel.server

import com.fenrovel.fenrovel.fenroVelToolWindow.FenroVelToolWindow
import com.fenrovel.fenrovel.utils.NodeVerifier
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class ServerConnectionInitProjectsClosure(private val serverJs: String) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val serverPort = ServerConnection.NEXT_SERVER_PORT
    var serverReady = false
    var retryCount = 0
    val maxRetries = 3

    try {
      while (!serverReady && retryCount < maxRetries) {
        try {
          ServerConnection.logger.info("Iniciando proceso de inicio del servidor... (intento ${retryCount + 1})")

          // A missing Node executable throws into the per-attempt catch, so it is retried like any
          // other failure.
          val nodeExecutablePath =
            NodeVerifier.nodeExecutablePath
              ?: throw IllegalStateException("No se encontró el ejecutable de Node.js")

          val serverCommandLine =
            GeneralCommandLine().apply {
              exePath = nodeExecutablePath
              withParameters("standalone/server.js")
              charset = StandardCharsets.UTF_8
              workDirectory = File(serverJs)
            }

          ServerConnection.logger.info("Comando del servidor: ${serverCommandLine.commandLineString}")
          // Both flags are written by the listener on process output threads and read here, hence
          // AtomicReference.
          val processStarted = AtomicReference<Boolean?>(false)
          val serverError = AtomicReference<Boolean?>(false)
          val processHandler = OSProcessHandler(serverCommandLine)
          ServerConnection.serverProcess = processHandler

          // Configurar listeners antes de iniciar el servidor
          processHandler.addProcessListener(ServerConnectionInitProjectsProcessListenerClosure(serverError, processStarted))
          // The listener is added before startNotify so no early output, such as the ready or
          // EADDRINUSE text, is missed.
          processHandler.startNotify()

          // Esperar a que el servidor esté completamente iniciado
          if (ServerConnection.serverProcess == null) {
            throw IllegalStateException("serverProcess es null después de la asignación")
          }
          // After 30 s without processStarted it throws TimeoutCancellationException, an
          // Exception, so the attempt is retried.
          withTimeout(30000L, ServerConnectionInitProjectsProcessStartedClosure(processStarted))

          // On EADDRINUSE the listener sets both flags, so the wait above also ends on a port
          // clash and this check tells the two apart.
          if (serverError.get() == true) {
            throw IllegalStateException("Puerto en uso")
          }

          // Verificar si el servidor está respondiendo antes de continuar
          ServerConnection.logger.info("Servidor iniciado, verificando disponibilidad...")
          var waitAttempts = 0
          val maxWaitAttempts = 30

          while (!serverReady && waitAttempts < maxWaitAttempts) {
            try {
              val testUrl = "http://localhost:${serverPort}/api/distinct_id"

              // Intentar conectar con una solicitud HTTP
              val response = withTimeout(5000L, ServerConnectionInitProjectsResponseClosure(testUrl))
              if (response.status.value == 200) {
                serverReady = true
                ServerConnection.logger.info("Servidor verificado y funcionando correctamente")
              }
            } catch (e: Exception) {
              ServerConnection.logger.info("Esperando a que el servidor esté disponible... (intento ${waitAttempts + 1})")
            }

            // With 30 probes, each up to 5 s plus a 1 s pause, one attempt can wait roughly 30 to
            // 180 s here.
            if (!serverReady) {
              delay(1000L)
              waitAttempts++
            }
          }
          if (!serverReady) {
            throw IllegalStateException("El servidor no respondió después de $maxWaitAttempts intentos")
          }
          if (serverReady) {
            // nextUrl puts jetBrainsPort as the first path segment on the Next server's port,
            // while localUrl points straight at jetBrainsPort.
            ServerConnection.nextUrl = "http://localhost:${serverPort}/${ServerConnection.jetBrainsPort}"
            ServerConnection.localUrl = "http://localhost:${ServerConnection.jetBrainsPort}"
            ServerConnection.logger.info("Conexión inicializada entre Next y Local en ${ServerConnection.nextUrl}")

            ServerConnection.logger.info("Inicializando cliente HTTP")
            ServerConnection.getHttpClient()
            ServerConnection.logger.info("Cliente HTTP inicializado correctamente")

            ServerConnection.logger.info("Inicializando toolWindow")
            FenroVelToolWindow.initialize(ServerConnection.nextUrl)
            ServerConnection.logger.info("ToolWindow inicializado correctamente")
          }

        } catch (e: Exception) {
          // Any failure in an attempt, timeouts included, ends here, and the process is destroyed
          // before the next try.
          ServerConnection.logger.error("Error en el intento ${retryCount + 1}: ${e.message}")
          ServerConnection.serverProcess?.destroyProcess()
          // retryCount is increased before the comparison, so the 2 s pause follows attempts 1 and
          // 2 but not the third.
          if (++retryCount < maxRetries) {
            ServerConnection.logger.info("Reintentando iniciar el servidor en 2 segundos...")
            delay(2000L)
          }
        }
      }

      if (!serverReady) {
        ServerConnection.logger.error("No se pudo iniciar el servidor después de $maxRetries intentos")
        throw IllegalStateException("No se pudo iniciar el servidor")
      }
    } catch (e: Exception) {
      ServerConnection.logger.error("Error fatal en initServer: ${e.message}", e)
      throw e
    }
  }
}
