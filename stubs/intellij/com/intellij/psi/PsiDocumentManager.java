// Stand-in for the IntelliJ Platform (not the real API): finds the PsiFile of a file's Document.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiDocumentManager {
    private final Project project;

    private PsiDocumentManager(Project project) {
        this.project = project;
    }

    public static PsiDocumentManager getInstance(Project project) {
        // Makes a new manager on every call, unlike the platform, which has one per project.
        return new PsiDocumentManager(project);
    }

    /** Stand-in: the PSI is read from the document as it is, so there is nothing to commit. */
    public void commitDocument(Document document) {
    }

    public PsiFile getPsiFile(Document document) {
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        return file == null ? null : new PsiFile(project, file);
    }
}
