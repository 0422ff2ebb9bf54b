// Stand-in for the IntelliJ Platform (not the real API): a EditorMouse event of an Editor.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.util.EventObject;

public class EditorMouseEvent extends EventObject {
    public EditorMouseEvent(Editor editor) {
        super(editor);
    }
}
