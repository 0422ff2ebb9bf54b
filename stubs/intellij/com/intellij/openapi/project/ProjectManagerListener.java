// Stand-in for the IntelliJ Platform (not the real API): hears projects open and close.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
    default void projectOpened(Project project) {
    }

    default void projectClosed(Project project) {
    }
}
