// Stand-in for the IntelliJ Platform (not the real API): finds the PsiFile of a VirtualFile.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiManager {
    private final Project project;

    private PsiManager(Project project) {
        this.project = project;
    }

    public static PsiManager getInstance(Project project) {
        // Makes a new manager per call, unlike the platform's one per project.
        return new PsiManager(project);
    }

    public PsiFile findFile(VirtualFile file) {
        return file.isDirectory() ? null : new PsiFile(project, file);
    }
}
