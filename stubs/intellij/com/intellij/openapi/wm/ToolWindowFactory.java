// Stand-in for the IntelliJ Platform (not the real API): fills a tool window (plugin.xml toolWindow factoryClass).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);
}
