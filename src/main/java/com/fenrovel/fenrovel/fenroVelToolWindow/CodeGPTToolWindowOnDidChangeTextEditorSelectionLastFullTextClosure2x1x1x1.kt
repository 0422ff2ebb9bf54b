package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope

internal class CodeGPTToolWindowOnDidChangeTextEditorSelectionLastFullTextClosure2x1x1x1(
    private val window: FenroVelToolWindow
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        return window.contextUtils.get("lastFullText", "globalState.json") ?: ""
    }
}
