/*
 * Copies the given code to the system clipboard through CopyPasteManager and logs the copied text
 * through the handler's logger.
 */
package com.fenrovel.fenrovel.routes

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ide.CopyPasteManager
import kotlinx.coroutines.CoroutineScope
import java.awt.datatransfer.StringSelection

internal class ApiRoutesHandlerHandleCopyClosure(
    private val code: String,
    private val handler: ApiRoutesHandler // para acceder al logger dentro del lambda
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // invokeAndWait blocks the calling thread until the clipboard write on the event dispatch
        // thread has finished.
        ApplicationManager.getApplication().invokeAndWait {
            val stringSelection = StringSelection(code)
            CopyPasteManager.getInstance().setContents(stringSelection)
            handler.logger.info("Texto copiado al portapapeles: $code") // Accediendo al logger de ApiRoutesHandler
        }
    }
}
