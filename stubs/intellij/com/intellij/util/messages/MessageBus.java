// Stand-in for the IntelliJ Platform (not the real API): a message bus; syncPublisher calls every current subscriber.
package com.intellij.util.messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
    record Subscription(MessageBusConnection connection, Topic<?> topic, Object handler) {
    }

    final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final String name;

    public MessageBus(String name) {
        this.name = name;
    }

    public MessageBusConnection connect() {
        return new MessageBusConnection(this);
    }

    @SuppressWarnings("unchecked")
    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> type = topic.getListenerClass();
        return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return "syncPublisher(" + topic + ") on " + name;
                }
            }
            // In this stub only handlers subscribed to this very bus are called, whereas the IDE
            // also passes messages of TO_CHILDREN topics from the application bus on to project
            // buses.
            for (Subscription s : subscriptions) {
                if (s.topic() != topic) continue;
                try {
                    method.invoke(s.handler(), args);
                } catch (InvocationTargetException e) {
                    System.err.println("[stand-in] listener " + s.handler().getClass().getName() + "." + method.getName()
                            + " failed: " + e.getCause());
                    e.getCause().printStackTrace();
                }
            }
            return defaultValue(method);
        });
    }

    private static Object defaultValue(Method method) {
        Class<?> r = method.getReturnType();
        if (r == boolean.class) return false;
        if (r == void.class || !r.isPrimitive()) return null;
        if (r == char.class) return (char) 0;
        if (r == long.class) return 0L;
        if (r == float.class) return 0f;
        if (r == double.class) return 0d;
        if (r == byte.class) return (byte) 0;
        if (r == short.class) return (short) 0;
        return 0;
    }

    /** Stand-in only: drops every subscription (the owner is disposed). */
    public void dispose() {
        subscriptions.clear();
    }

    @Override
    public String toString() {
        return "MessageBus(" + name + ")";
    }
}
