// Stand-in for the IntelliJ Platform (not the real API): a Selection event of an Editor.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.util.EventObject;

public class SelectionEvent extends EventObject {
    public SelectionEvent(Editor editor) {
        super(editor);
    }
}
