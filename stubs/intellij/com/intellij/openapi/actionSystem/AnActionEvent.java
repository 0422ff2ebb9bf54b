// Stand-in for the IntelliJ Platform (not the real API): the event an action is performed with (its project).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
    public AnActionEvent(Project project) {
    }
}
