// Stand-in for the IntelliJ Platform (not the real API): the caret of an Editor (fires CaretListeners).
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.CaretEvent;

/**
 * Holds a single caret offset, whereas the platform's CaretModel can hold several carets.
 */
public class CaretModel {
    private final Editor editor;
    private volatile int offset;

    CaretModel(Editor editor) {
        this.editor = editor;
    }

    public int getOffset() {
        return offset;
    }

    public void moveToOffset(int offset) {
        boolean changed;
        synchronized (editor) {
            int o = Math.max(0, Math.min(offset, editor.getDocument().getTextLength()));
            changed = o != this.offset;
            this.offset = o;
        }
        if (changed) EditorFactory.getInstance().getEventMulticaster().fireCaretPositionChanged(new CaretEvent(editor));
    }

    void clamp(int length) {
        if (offset > length) offset = length;
    }
}
