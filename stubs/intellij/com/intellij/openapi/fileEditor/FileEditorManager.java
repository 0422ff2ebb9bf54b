// Stand-in for the IntelliJ Platform (not the real API): the open editor tabs of a project and the selected one.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileEditorManager {
    private static final Map<Project, FileEditorManager> managers = new ConcurrentHashMap<>();

    private final Project project;
    private final Map<VirtualFile, TextEditor> editors = new LinkedHashMap<>();
    private volatile TextEditor selected;

    private FileEditorManager(Project project) {
        this.project = project;
    }

    public static FileEditorManager getInstance(Project project) {
        return managers.computeIfAbsent(project, p -> {
            Disposer.register(p, () -> managers.remove(p));
            return new FileEditorManager(p);
        });
    }

    /** Stand-in only in this shape: opens (or reuses) a text editor for the file and selects it. */
    public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
        // The focusEditor argument is ignored in this stub, unlike the IDE, which uses it to
        // decide whether the opened editor takes the focus.
        TextEditor editor;
        TextEditor old;
        boolean first;
        synchronized (this) {
            editor = editors.get(file);
            first = editor == null;
            if (first) {
                Document document = FileDocumentManager.getInstance().getDocument(file);
                // In this stub a file without a document gets no editor and an empty array,
                // whereas the IDE can open other kinds of editors for such files.
                if (document == null) return new FileEditor[0];
                editor = new TextEditor(new Editor(project, document), file);
                editors.put(file, editor);
            }
            old = selected;
            selected = editor;
        }
        FileEditorManagerListener publisher = project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER);
        if (first) publisher.fileOpened(this, file);
        if (old != editor) {
            publisher.selectionChanged(new FileEditorManagerEvent(this, old == null ? null : old.getFile(), old, file, editor));
        }
        return new FileEditor[]{editor};
    }

    public FileEditor getSelectedEditor() {
        return selected;
    }

    public Editor getSelectedTextEditor() {
        TextEditor s = selected;
        return s == null ? null : s.getEditor();
    }

    public VirtualFile[] getSelectedFiles() {
        TextEditor s = selected;
        // This stub answers at most one file, the one selected tab, whereas the IDE can answer
        // several when the editor area is split.
        return s == null ? new VirtualFile[0] : new VirtualFile[]{s.getFile()};
    }
}
