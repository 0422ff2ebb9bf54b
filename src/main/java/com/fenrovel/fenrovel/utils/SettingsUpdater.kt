package com.fenrovel.fenrovel.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.ContextUtils

/**
 * Envía las configuraciones del proveedor actual al servidor del chat (Next) de este puerto de JetBrains
 */
class SettingsUpdater(internal val jetBrainsPort: String) {
    internal val contextUtils = ContextUtils()

    suspend fun updateSettingsInServer(provider: String) {
        // The whole settings read and POST run on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO, SettingsUpdaterUpdateSettingsInServerClosure(provider, this))
    }
}
