// Stand-in for the IntelliJ Platform (not the real API): hears the application frame created and the application closing.
package com.intellij.ide;

import com.intellij.util.messages.Topic;

import java.util.List;

public interface AppLifecycleListener {
    Topic<AppLifecycleListener> TOPIC = Topic.create("Application lifecycle notifications", AppLifecycleListener.class);

    default void appFrameCreated(List<String> commandLineArgs) {
    }

    default void appClosing() {
    }
}
