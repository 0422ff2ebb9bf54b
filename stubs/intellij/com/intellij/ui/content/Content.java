// Stand-in for the IntelliJ Platform (not the real API): one content (tab) of a tool window.
package com.intellij.ui.content;

import javax.swing.JComponent;

public class Content {
    private final JComponent component;
    private volatile boolean closeable;

    public Content(JComponent component, String displayName) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }

    public boolean isCloseable() {
        return closeable;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }
}
