// Stand-in for the IntelliJ Platform (not the real API): reformatText prints what it is asked and leaves the text as it is.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CodeStyleManager {
    /** Stand-in only: each request as "<file name> <start> <end>". */
    public static final List<String> reformatRequests = new CopyOnWriteArrayList<>();

    public static CodeStyleManager getInstance(Project project) {
        // Makes a new manager per call, unlike the platform's project service.
        return new CodeStyleManager();
    }

    public void reformatText(PsiFile file, int startOffset, int endOffset) {
        reformatRequests.add(file.getName() + " " + startOffset + " " + endOffset);
        System.out.println("[stand-in] CodeStyleManager.reformatText " + file.getName() + " " + startOffset + ".." + endOffset);
    }
}
