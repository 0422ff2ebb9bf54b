/*
 * Stores the given full text under lastFullText in globalState.json, so the next selection change
 * compares against it.
 */
package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope

internal class FenroVelToolWindowOnDidChangeTextEditorSelectionUpdateLastFullTextClosure(
    private val window: FenroVelToolWindow,
    private val fullText: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        window.contextUtils.update("lastFullText", fullText, "globalState.json")
    }
}
