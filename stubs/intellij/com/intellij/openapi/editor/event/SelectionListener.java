// Stand-in for the IntelliJ Platform (not the real API): hears selection changes in editors.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface SelectionListener extends EventListener {
    default void selectionChanged(SelectionEvent e) {
    }
}
