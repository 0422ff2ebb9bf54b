package com.fenrovel.fenrovel.server

import com.fenrovel.fenrovel.utils.NodeVerifier
import com.intellij.execution.process.OSProcessHandler
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.resolve
import kotlin.properties.Delegates
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory
import unnamed.DynamicConfig

object ServerConnection {
    internal val logger = LoggerFactory.getLogger(ServerConnection::class.java)
    private lateinit var client: HttpClient

    internal var nextUrl: String = ""
    internal var localUrl: String = ""
    internal const val NEXT_SERVER_PORT = 54112
    internal var jetBrainsPort: Int by Delegates.notNull()
        private set
    internal var serverProcess: OSProcessHandler? = null
    private val httpClientInitialized = AtomicBoolean(false)
    private val httpClientMutex = Mutex()
    /**
     * The extraction directory sits under the user's home, so it is shared across projects for
     * that user.
     */
    private val extractPath = System.getProperty("user.home") + File.separator + ".jetbrains-fenrovel"
    val nodejsDir = File(extractPath).resolve("nodejs").absolutePath

    suspend fun initComponent() {
        try {
            // Inicializar el puerto primero
            jetBrainsPort = findAvailablePort()
            logger.info("JetBrains port inicializado en $jetBrainsPort")
            
            // Inicializar el proyecto
            if (NodeVerifier.nodeExecutablePath == null) NodeVerifier.checkAndInstallNode(nodejsDir)
            initProjects(nodejsDir)
            
            // Esperar a que el servidor esté listo
            if (!isServerUp()) throw IOException("El servidor local no responde en el puerto $jetBrainsPort")

            runBlocking(block = ServerConnectionInitComponentClosure(this))
            
            logger.info("ServerConnection completamente inicializado")
        } catch (e: Exception) {
            logger.error("Error al inicializar el componente", e)
            // The exception is logged and then rethrown, so the caller still sees the failure.
            throw e
        }
    }

    internal suspend fun initProjects(serverJs: String) {
        coroutineScope(ServerConnectionInitProjectsClosure(serverJs))
    }

    private suspend fun initializeHttpClient(): String {
        // Verificar de forma segura si ya está inicializado
        if (httpClientInitialized.get()) {
            println("ServerConnection: El cliente HTTP ya está inicializado")
            return localUrl
        }

        // Usar el mutex para asegurar la inicialización única
        return httpClientMutex.withLock {
            // Verificar nuevamente después de adquirir el lock
            if (httpClientInitialized.get()) {
                println("ServerConnection: El cliente HTTP ya está inicializado (después de esperar el mutex)")
                localUrl
            } else {
                println("ServerConnection: Iniciando la inicialización del cliente HTTP")
                try {
                    // Inicializar el cliente
                    client = HttpClient(CIO, ServerConnectionInitializeHttpClientClosure)

                    localUrl = "http://localhost:${jetBrainsPort}"
                    // The flag is set only after client and localUrl are assigned. A caller on the
                    // fast path therefore never reads an unassigned client. If construction
                    // throws, the flag stays false and the next call retries.
                    httpClientInitialized.set(true)
                    println("ServerConnection: Cliente HTTP inicializado correctamente en el puerto $jetBrainsPort")
                    println("ServerConnection: URL base configurada: $localUrl")
                    
                    localUrl
                } catch (e: Exception) {
                    println("ServerConnection: Error al inicializar el cliente HTTP: ${e.message}")
                    e.printStackTrace()
                    throw e
                }
            }
        }
    }

    internal suspend fun getHttpClient(): HttpClient {
        // The call ensures client is assigned before it is read. A lateinit read without it
        // throws.
        initializeHttpClient()
        return client
    }

    /**
     * Función suspendida que intenta verificar si el servidor está activo con reintentos.
     * @param maxAttempts Número máximo de intentos
     * @param delayBetweenAttempts Tiempo de espera entre intentos en milisegundos
     * @return true si el servidor está activo, false en caso contrario
     */
    private suspend fun isServerUp(
        maxAttempts: Int = 5,
        delayBetweenAttempts: Long = 2000
    ): Boolean {
        repeat(maxAttempts) { attempt ->
            try {
                println("Intento ${attempt + 1} de $maxAttempts para verificar si el servidor está activo")
                
                // A timeout throws here and is caught below. It counts as one failed attempt
                // rather than ending the loop.
                val isOpen = withTimeout(5000, ServerConnectionIsServerUpIsOpenClosure())
                if (isOpen) {
                    println("El puerto $jetBrainsPort está abierto y escuchando")
                    return true
                } else {
                    println("El puerto $jetBrainsPort no está respondiendo")
                }
            } catch (e: Exception) {
                println("Error al verificar el estado del servidor local: ${e.message}")
                e.printStackTrace()
            }
            // There is no pause after the final attempt.
            if (attempt < maxAttempts - 1) {
                println("Esperando $delayBetweenAttempts ms antes del próximo intento")
                delay(delayBetweenAttempts)
            }
        }
        println("No se pudo establecer conexión con el servidor después de $maxAttempts intentos")
        return false
    }

    /**
     * Each attempt starts the embedded Netty server itself, so the returned port is already bound
     * by this process. The range begins at 54113, one above NEXT_SERVER_PORT, so it never picks
     * the Next server's port. Defaults allow 54113..60000, 5888 attempts.
     */
    private fun findAvailablePort(startPort: Int = 54113, endPort: Int = 60000): Int {
        // Iterar desde el puerto inicial hasta encontrar uno disponible
        for (port in startPort..endPort) {
            try {
                // Inicializar la configuración antes de iniciar el servidor
                DynamicConfig.init()

                // Intentar iniciar el servidor en el puerto actual
                val server = embeddedServer(
                    factory = Netty,
                    port = port,
                    module = ServerConnectionFindAvailablePortServerClosure
                )

                // Intentar iniciar el servidor
                server.start(wait = false)
                println("Servidor Ktor iniciado en el puerto: $port")
                println("Directorio de trabajo actual: ${System.getProperty("user.dir")}")
                println("Query Language: ${DynamicConfig.getQueryLanguage()}")
                
                // Si llegamos aquí, el puerto estaba disponible
                return port
            } catch (e: Exception) {
                // Si hay un error, probablemente el puerto está en uso
                println("Puerto $port en uso o error al iniciar el servidor, intentando el siguiente...")
                println("Error: ${e.message}")
                // A failure on the last port in the range is the only failure that is not retried.
                if (port == endPort) {
                    // Si llegamos al último puerto y fallamos, lanzar excepción
                    throw IOException("No se encontró un puerto disponible en el rango $startPort-$endPort")
                }
            }
        }
        // Rango vacío: no hay ningún puerto que probar
        throw IOException("No se encontró un puerto disponible en el rango $startPort-$endPort")
    }
    
    suspend fun isServerReady(): Boolean {
        return try {
            if (!::client.isInitialized) {
                logger.warn("Client no inicializado. Intentando inicializar...")
                initializeHttpClient()
            }
            
            logger.info("Intentando conectar a http://localhost:$NEXT_SERVER_PORT/api/distinct_id")
            // This probes the Next server on the fixed NEXT_SERVER_PORT, not the port chosen by
            // findAvailablePort. Any exception, including a connection refusal, yields false.
            val response = client.get("http://localhost:$NEXT_SERVER_PORT/api/distinct_id")
            val isSuccess = response.status.isSuccess()
            if (isSuccess) {
                logger.info("Servidor listo y respondiendo correctamente. Estado: ${response.status}")
            } else {
                logger.warn("El servidor respondió con estado: ${response.status}")
            }
            isSuccess
        } catch (e: Exception) {
            logger.error("Error al verificar el estado del servidor de Next: ${e.message}", e)
            false
        }
    }

    suspend fun dispose() {
        logger.info("Iniciando cierre del servidor...")

        serverProcess?.let { process ->
            try {
                // First attempt with destroyProcess()
                process.destroyProcess()

                // Wait for the process to finish with a timeout
                withTimeoutOrNull(5000, ServerConnectionDisposeClosure(process))

                // If the process is still running, try alternative methods
                try {
                    if (!process.isProcessTerminated) {
                        // Attempt to kill the process using the operating system
                        val pid = process.process.pid()
                        val osName = System.getProperty("os.name").lowercase()

                        if (osName.contains("windows")) {
                            // /T also ends child processes. The kill -9 branch signals only this
                            // pid.
                            Runtime.getRuntime().exec("taskkill /F /T /PID $pid")
                        } else {
                            Runtime.getRuntime().exec("kill -9 $pid")
                        }
                    }

                    // Give the process a final chance to terminate
                    process.process.waitFor(3, TimeUnit.SECONDS)

                    // Log success if the process has terminated
                    if (process.isProcessTerminated) {
                        logger.info("Servidor cerrado exitosamente")
                    }
                } catch (e: Exception) {
                    if (!process.isProcessTerminated) {
                        logger.error("Error al cerrar el proceso", e)
                    }
                }
            } catch (e: Exception) {
                // Errors are logged only when the process is still alive.
                if (!process.isProcessTerminated) {
                    logger.error("Error al cerrar el proceso", e)
                }
            }
        }

        // Cleared even when termination failed, so a later dispose will not retry this process.
        serverProcess = null
    }
}
