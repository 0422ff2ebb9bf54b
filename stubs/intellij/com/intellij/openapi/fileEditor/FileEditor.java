// Stand-in for the IntelliJ Platform (not the real API): an editor tab for a file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditor {
    VirtualFile getFile();
}
