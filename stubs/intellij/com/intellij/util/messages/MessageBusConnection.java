// Stand-in for the IntelliJ Platform (not the real API): a connection to a message bus holding subscriptions.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

public class MessageBusConnection implements Disposable {
    private final MessageBus bus;

    MessageBusConnection(MessageBus bus) {
        this.bus = bus;
    }

    public <L> void subscribe(Topic<L> topic, L handler) {
        bus.subscriptions.add(new MessageBus.Subscription(this, topic, handler));
    }

    public void disconnect() {
        dispose();
    }

    /** Unsubscribes this connection's handlers and disposes its children. */
    @Override
    public void dispose() {
        bus.subscriptions.removeIf(s -> s.connection() == this);
        Disposer.disposeChildren(this);
    }
}
