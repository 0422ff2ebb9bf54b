package com.fenrovel.fenrovel.fenroVelToolWindow

import com.intellij.openapi.editor.SelectionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles changes in text editor selection.
 *
 * @param fullText The full text from the editor.
 * @param window The FenroVel tool window instance.
 * @param selectionModel The selection model of the text editor.
 */
internal class FenroVelToolWindowOnDidChangeTextEditorSelectionClosure(
        private val fullText: String,
        private val window: FenroVelToolWindow,
        private val selectionModel: SelectionModel
) : suspend (CoroutineScope) -> Unit {

    /**
     * Sends at most once per call. When auto-select is on, changed full text triggers the send.
     * Otherwise only a non-empty selection triggers it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Retrieve last full text asynchronously
        val lastFullText = withContext(
                Dispatchers.IO,
                FenroVelToolWindowOnDidChangeTextEditorSelectionLastFullTextClosure(window)
        )

        // Retrieve auto-select setting asynchronously
        val isAutoSelect = withContext(
                Dispatchers.IO,
                FenroVelToolWindowOnDidChangeTextEditorSelectionIsAutoSelectClosure(window)
        )

        // Check if auto-select is enabled and full text has changed
        if (isAutoSelect && fullText != lastFullText) {
            // Hand the new full text to the window on the IO dispatcher
            withContext(
                    Dispatchers.IO,
                    FenroVelToolWindowOnDidChangeTextEditorSelectionUpdateLastFullTextClosure(window, fullText)
            )

            // Trigger auto-select send
            window.autoSelectSend()
            // Returning here stops the selection check below from sending a second time for the
            // same event.
            return
        }

        // Check if there is selected text
        val selectedText = selectionModel.selectedText
        // A null or empty selection sends nothing. This check also runs when auto-select is off.
        if (!selectedText.isNullOrEmpty()) {
            // Trigger auto-select send
            window.autoSelectSend()
        }
    }
}
