// Stand-in for the IntelliJ Platform (not the real API): hears mouse events in editors (the stand-in fires none).
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface EditorMouseListener extends EventListener {
    default void mousePressed(EditorMouseEvent event) {
    }

    default void mouseClicked(EditorMouseEvent event) {
    }
}
