/*
 * Stops the local server and frees plugin resources when the IDE unloads this plugin. Only the
 * matching plugin id triggers any work. A shell command kills the process listening on
 * ServerConnection.NEXT_SERVER_PORT, and then the FenroVelPlugin service shuts down while the
 * caller blocks. Each step catches and logs its own exceptions, so a failure in one does not skip
 * the other.
 */
package com.fenrovel.fenrovel

import com.fenrovel.fenrovel.server.ServerConnection
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class FenroVelPluginUnload : DynamicPluginListener {

    override fun beforePluginUnload(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
        // Unload events arrive for every plugin, and isUpdate is ignored, so an update triggers
        // this cleanup too.
        if (pluginDescriptor.pluginId.idString == "com.fenrovel.FenroVel") {
            logger.info("FenroVel: Plugin está siendo desinstalado")
            killNextServer()
            runBlocking { cleanupResources() }
        }
    }

    private fun killNextServer() {
        try {
            // Detectar el sistema operativo
            val os = System.getProperty("os.name").lowercase(Locale.getDefault())
            val isWindows = os.contains("windows")

            // Comando adaptado según el SO
            val command = if (isWindows) {
                // Each netstat row containing ":port" gives its PID as token 5, and taskkill /F
                // ends that PID.
                arrayOf("cmd", "/c", "for /f \"tokens=5\" %a in ('netstat -aon ^| find \":${ServerConnection.NEXT_SERVER_PORT}\"') do taskkill /F /PID %a")
            } else {
                // lsof lists sockets on the port, grep keeps the LISTEN rows, awk prints the PID
                // column, and kill -9 ends each PID.
                arrayOf("sh", "-c", "lsof -i :${ServerConnection.NEXT_SERVER_PORT} | grep LISTEN | awk '{print \$2}' | xargs kill -9")
            }

            // The exit code is not checked, so success is logged even when nothing was killed.
            Runtime.getRuntime().exec(command).waitFor()
            logger.info("FenroVel: Proceso en puerto ${ServerConnection.NEXT_SERVER_PORT} terminado exitosamente")
        } catch (e: Exception) {
            logger.error("FenroVel: Error al matar el proceso en puerto ${ServerConnection.NEXT_SERVER_PORT}", e)
        }
    }

    private suspend fun cleanupResources() {
        try {
            // Acceder al servicio para liberar recursos
            ApplicationManager.getApplication().getService(FenroVelPlugin::class.java)?.shutdownPlugin()
            logger.info("FenroVel: Recursos del plugin limpiados correctamente")
        } catch (e: Exception) {
            logger.error("FenroVel: Error durante la limpieza de recursos", e)
        }
    }

    companion object {
        private val logger = Logger.getInstance(FenroVelPluginUnload::class.java)
        private val scope = CoroutineScope(Dispatchers.Default)
    }
}
