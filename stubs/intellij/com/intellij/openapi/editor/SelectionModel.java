// Stand-in for the IntelliJ Platform (not the real API): the selection of an Editor (fires SelectionListeners).
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.SelectionEvent;

public class SelectionModel {
    private final Editor editor;
    private final CaretModel caret;
    private volatile boolean hasSelection;
    private volatile int start;
    private volatile int end;

    SelectionModel(Editor editor, CaretModel caret) {
        this.editor = editor;
        this.caret = caret;
    }

    public int getSelectionStart() {
        return hasSelection ? start : caret.getOffset();
    }

    public int getSelectionEnd() {
        return hasSelection ? end : caret.getOffset();
    }

    public String getSelectedText() {
        synchronized (editor) {
            if (!hasSelection) return null;
            return editor.getDocument().getText().substring(start, end);
        }
    }

    /** Selects start..end (in either order) and moves the caret to the end. */
    public void setSelection(int startOffset, int endOffset) {
        boolean changed;
        int e;
        synchronized (editor) {
            int length = editor.getDocument().getTextLength();
            int s = Math.max(0, Math.min(Math.min(startOffset, endOffset), length));
            e = Math.max(0, Math.min(Math.max(startOffset, endOffset), length));
            changed = hasSelection != (s != e) || (s != e && (s != start || e != end));
            start = s;
            end = e;
            hasSelection = s != e;
        }
        caret.moveToOffset(e);
        if (changed) fire();
    }

    private void fire() {
        EditorFactory.getInstance().getEventMulticaster().fireSelectionChanged(new SelectionEvent(editor));
    }

    void clamp(int length) {
        if (end > length) end = length;
        if (start > length) start = length;
        if (start == end) hasSelection = false;
    }
}
