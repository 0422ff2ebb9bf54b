// Stand-in for the IntelliJ Platform (not the real API): hears caret moves in editors.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface CaretListener extends EventListener {
    default void caretPositionChanged(CaretEvent event) {
    }
}
