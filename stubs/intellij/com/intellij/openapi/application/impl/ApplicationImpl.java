// Stand-in for the IntelliJ Platform (not the real API): the application: Swing thread, pooled threads, services, bus.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBus;

import javax.swing.SwingUtilities;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ApplicationImpl implements ApplicationEx {
    /** Stand-in only: how many times restart(...) was called. */
    public static volatile int restartCount;

    private final MessageBus messageBus = new MessageBus("application");
    private final Map<Class<?>, Class<?>> serviceClasses = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ApplicationImpl pooled thread");
        t.setDaemon(true);
        return t;
    });

    @Override
    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void invokeAndWait(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void runReadAction(Runnable action) {
        // Runs the action in place without taking any read lock, whereas the platform's read
        // action holds read access that shuts out write actions.
        action.run();
    }

    @Override
    public <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }

    @Override
    public void runWriteAction(Runnable action) {
        // As in the IDE: write access only on the event dispatch thread
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Write access is allowed from event dispatch thread only");
        action.run();
    }

    @Override
    public Future<?> executeOnPooledThread(Runnable action) {
        return pool.submit(action);
    }

    /** Stand-in only: registers a service (plugin.xml applicationService); created on first getService. */
    public synchronized void registerService(Class<?> serviceClass, Class<?> implementationClass) {
        serviceClasses.put(serviceClass, implementationClass);
    }

    @Override
    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null) {
            Class<?> impl = serviceClasses.get(serviceClass);
            if (impl == null) return null;
            try {
                var constructor = impl.getDeclaredConstructor();
                constructor.setAccessible(true);
                service = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot create service " + impl.getName(), e);
            }
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    @Override
    public void restart(boolean exitConfirmed) {
        // Only counts and prints, whereas the platform's restart shuts the IDE down and starts it
        // again.
        synchronized (ApplicationImpl.class) {
            restartCount++;
        }
        System.out.println("[stand-in] ApplicationEx.restart(" + exitConfirmed + ")");
    }
}
