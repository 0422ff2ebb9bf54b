// Stand-in for the IntelliJ Platform (not the real API): a text editor on a Document, with selection and caret.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;

public class Editor {
    private final Document document;
    private final CaretModel caretModel;
    private final SelectionModel selectionModel;

    public Editor(Project project, Document document) {
        this.document = document;
        this.caretModel = new CaretModel(this);
        this.selectionModel = new SelectionModel(this, caretModel);
        // On an edit the caret and selection are only clamped to the new length, not shifted, so
        // text inserted before the caret moves it in the IDE but not here.
        document.addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(DocumentEvent event) {
                synchronized (Editor.this) {
                    int length = document.getTextLength();
                    caretModel.clamp(length);
                    selectionModel.clamp(length);
                }
            }
        });
    }

    public Document getDocument() {
        return document;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    public CaretModel getCaretModel() {
        return caretModel;
    }
}
