/*
 * Suspend block run on caret moves that calls window.autoSelectSend() with no check of the
 * autoSelect setting.
 */
package com.fenrovel.fenrovel.fenroVelToolWindow

import kotlinx.coroutines.CoroutineScope

internal class FenroVelToolWindowSetupMessageBusAndEditorListenersCaretPositionChangedClosure(
        private val window: FenroVelToolWindow
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        window.autoSelectSend()
    }
}
