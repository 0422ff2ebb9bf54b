// Stand-in for the IntelliJ Platform (not the real API): an in-process clipboard (the system clipboard is not touched).
package com.intellij.openapi.ide;

import java.awt.datatransfer.Transferable;

public class CopyPasteManager {
    private static final CopyPasteManager instance = new CopyPasteManager();
    private volatile Transferable contents;

    public static CopyPasteManager getInstance() {
        return instance;
    }

    public Transferable getContents() {
        return contents;
    }

    public void setContents(Transferable content) {
        this.contents = content;
    }
}
