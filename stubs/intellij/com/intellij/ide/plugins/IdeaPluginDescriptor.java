// Stand-in for the IntelliJ Platform (not the real API): describes a plugin (its id).
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public interface IdeaPluginDescriptor {
    PluginId getPluginId();
}
