/*
 * Returns lastFullText from globalState.json, or an empty string when absent, so the selection
 * handler can compare editor text.
 */
package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope

internal class FenroVelToolWindowOnDidChangeTextEditorSelectionLastFullTextClosure(
    private val window: FenroVelToolWindow
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        return window.contextUtils.get("lastFullText", "globalState.json") ?: ""
    }
}
