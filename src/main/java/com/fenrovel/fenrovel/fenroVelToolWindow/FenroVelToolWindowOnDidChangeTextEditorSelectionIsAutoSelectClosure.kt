/*
 * Reads the autoSelect flag from globalState.json; a missing key gives false, and only the text
 * "true" in any case gives true.
 */
package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope

internal class FenroVelToolWindowOnDidChangeTextEditorSelectionIsAutoSelectClosure(
    private val window: FenroVelToolWindow
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return window.contextUtils.get("autoSelect", "globalState.json")?.toBoolean() ?: false
    }
}
