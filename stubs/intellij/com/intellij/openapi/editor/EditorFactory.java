// Stand-in for the IntelliJ Platform (not the real API): gives the editors' event multicaster.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorEventMulticaster;

public class EditorFactory {
    private static final EditorFactory instance = new EditorFactory();
    private final EditorEventMulticaster multicaster = new EditorEventMulticaster();

    public static EditorFactory getInstance() {
        return instance;
    }

    public EditorEventMulticaster getEventMulticaster() {
        return multicaster;
    }
}
