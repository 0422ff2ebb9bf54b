// Stand-in for the IntelliJ Platform (not the real API): the text editor tab of a file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;

public class TextEditor implements FileEditor {
    private final Editor editor;
    private final VirtualFile file;

    public TextEditor(Editor editor, VirtualFile file) {
        this.editor = editor;
        this.file = file;
    }

    public Editor getEditor() {
        return editor;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }
}
