// Stand-in for the IntelliJ Platform (not the real API): runs a command as a write action (in place).
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public final class WriteCommandAction {
    private WriteCommandAction() {
    }

    public static void runWriteCommandAction(Project project, String commandName, String groupId, Runnable runnable,
                                             PsiFile... files) {
        ApplicationManager.getApplication().runWriteAction(runnable);
    }
}
