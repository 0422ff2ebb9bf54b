// Stand-in for the IntelliJ Platform (not the real API): a file's language view (language from the file type).
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiFile {
    private final VirtualFile virtualFile;

    public PsiFile(Project project, VirtualFile virtualFile) {
        this.virtualFile = virtualFile;
    }

    public Language getLanguage() {
        return ((LanguageFileType) virtualFile.getFileType()).getLanguage();
    }

    public String getName() {
        return virtualFile.getName();
    }
}
