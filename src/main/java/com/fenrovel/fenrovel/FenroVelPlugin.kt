package com.fenrovel.fenrovel

import com.fenrovel.fenrovel.init.ApplicationInit
import com.intellij.openapi.diagnostic.Logger

// Application service (plugin.xml): starts and stops the plugin's servers
class FenroVelPlugin {
    private var application: ApplicationInit? = null

    @Synchronized
    fun initializePlugin() {
        // Se llama de nuevo cuando cambia un archivo de configuración: se detiene primero el que está en marcha
        application?.let { shutdownApplication(it) }
        application = ApplicationInit().also { it.initialize() }
        logger.info("FenroVelPlugin: plugin inicializado")
    }

    @Synchronized
    fun shutdownPlugin() {
        application?.let { shutdownApplication(it) }
        application = null
        logger.info("FenroVelPlugin: plugin detenido")
    }

    companion object {
        private val logger = Logger.getInstance(FenroVelPlugin::class.java)
    }
}
