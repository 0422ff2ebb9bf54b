package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope

internal class CodeGPTToolWindowOnDidChangeTextEditorSelectionClosure2x1x1x1(
    private val window: FenroVelToolWindow,
    private val fullText: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        window.contextUtils.update("lastFullText", fullText, "globalState.json")
    }
}
