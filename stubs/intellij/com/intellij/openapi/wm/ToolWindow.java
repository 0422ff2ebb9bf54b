// Stand-in for the IntelliJ Platform (not the real API): a tool window (its contents, component, disposable).
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;

public interface ToolWindow {
    ContentManager getContentManager();

    Disposable getDisposable();

    JComponent getComponent();
}
