/*
 * Stores the Google OAuth value under googleOauth in secret.json and logs the outcome through the
 * handler's logger.
 */
package com.fenrovel.fenrovel.routes

import kotlinx.coroutines.CoroutineScope
import unnamed.ContextUtils

internal class ApiRoutesHandlerHandleGoogleOauthClosure(
    private val contextUtils: ContextUtils,
    private val value: String,
    private val handler: ApiRoutesHandler // solo para acceder al logger dentro del lambda
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            contextUtils.store("googleOauth", value, "secret.json")
            handler.logger.info("Google OAuth almacenado correctamente")
        } catch (e: Exception) {
            handler.logger.error("Error al almacenar Google OAuth", e)
            // Rethrown after logging, so the caller sees the failed store instead of assuming
            // success.
            throw e
        }
    }
}
