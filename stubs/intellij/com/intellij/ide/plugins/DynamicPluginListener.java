// Stand-in for the IntelliJ Platform (not the real API): hears plugins loaded and unloaded without restart.
package com.intellij.ide.plugins;

import com.intellij.util.messages.Topic;

public interface DynamicPluginListener {
    Topic<DynamicPluginListener> TOPIC = Topic.create("DynamicPluginListener", DynamicPluginListener.class);

    default void pluginLoaded(IdeaPluginDescriptor pluginDescriptor) {
    }

    default void beforePluginUnload(IdeaPluginDescriptor pluginDescriptor, boolean isUpdate) {
    }
}
