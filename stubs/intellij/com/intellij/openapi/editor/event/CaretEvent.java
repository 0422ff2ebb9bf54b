// Stand-in for the IntelliJ Platform (not the real API): a Caret event of an Editor.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.util.EventObject;

public class CaretEvent extends EventObject {
    public CaretEvent(Editor editor) {
        super(editor);
    }
}
