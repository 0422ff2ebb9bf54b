// Stand-in for the IntelliJ Platform (not the real API): a tool window of a project; disposed with the project.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ToolWindowImpl implements ToolWindow {
    private final ContentManager contentManager;
    private final JPanel component = new JPanel();
    private final Disposable disposable = Disposer.newDisposable();

    public ToolWindowImpl(String id, Project project) {
        this.contentManager = new ContentManager(id);
        Disposer.register(project, disposable);
    }

    @Override
    public ContentManager getContentManager() {
        return contentManager;
    }

    @Override
    public Disposable getDisposable() {
        return disposable;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }
}
