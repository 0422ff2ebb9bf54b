// Stand-in for the IntelliJ Platform (not the real API): a project on a folder.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;

import java.io.File;

public class ProjectImpl implements Project {
    private final String basePath;
    private final MessageBus messageBus;
    private volatile boolean disposed;

    public ProjectImpl(String basePath) {
        this.basePath = basePath;
        this.messageBus = new MessageBus("project " + getName());
    }

    @Override
    public String getName() {
        // The name here is always the folder's last path segment, while the IDE can keep a project
        // name apart from its folder.
        return new File(basePath).getName();
    }

    @Override
    public String getBasePath() {
        return basePath;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    @Override
    public void dispose() {
        if (disposed) return;
        disposed = true;
        Disposer.disposeChildren(this);
        messageBus.dispose();
    }

    @Override
    public String toString() {
        return "Project(" + getName() + ")";
    }
}
