// Stand-in for the IntelliJ Platform (not the real API): the application (threads, actions, services, bus).
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBus;

import java.util.concurrent.Future;

public interface Application {
    void invokeLater(Runnable runnable);

    void invokeAndWait(Runnable runnable);

    void runReadAction(Runnable action);

    <T> T runReadAction(Computable<T> computation);

    void runWriteAction(Runnable action);

    Future<?> executeOnPooledThread(Runnable action);

    <T> T getService(Class<T> serviceClass);

    MessageBus getMessageBus();
}
