/*
 * On an active-editor change, sends the current context only when both the isAutoSelect flag and
 * the stored autoSelect setting are true; any Exception is logged, not rethrown.
 */
package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FenroVelToolWindowOnDidChangeActiveTextEditorClosure(
    private val isAutoSelect: Boolean,
    private val window: FenroVelToolWindow
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (!isAutoSelect) return
            // The stored setting is read off the UI thread
            val autoSelectEnabled = withContext(Dispatchers.IO) {
                // A missing value counts as false, and toBoolean gives true only for the text
                // "true" in any letter case.
                window.contextUtils.get("autoSelect", "globalState.json")?.toBoolean() ?: false
            }
            if (!autoSelectEnabled) return

            window.autoSelectSend()
        } catch (e: Exception) {
            window.logger.error("Error in onDidChangeActiveTextEditor", e)
        }
    }
}
