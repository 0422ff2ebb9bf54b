// Stand-in for the IntelliJ Platform (not the real API): an open project (a folder) with its own message bus.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

public interface Project extends Disposable {
    String getName();

    String getBasePath();

    boolean isDisposed();

    MessageBus getMessageBus();
}
