/*
 * Suspend block for document edits; it only calls window.autoSelectSend(), with no autoSelect
 * setting check here.
 */
package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope

class FenroVelToolWindowSetupMessageBusAndEditorListenersDocumentChangedClosure(private val window: FenroVelToolWindow) :
    suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        window.autoSelectSend()
    }
}
