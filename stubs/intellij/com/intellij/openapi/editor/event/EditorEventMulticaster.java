// Stand-in for the IntelliJ Platform (not the real API): listeners of all editors and documents.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * In the IDE this is an interface reached through EditorFactory; in this stub it is a plain class
 * that keeps its own listener lists.
 */
public class EditorEventMulticaster {
    private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
    private final List<CaretListener> caretListeners = new CopyOnWriteArrayList<>();
    /**
     * These listeners are stored but never called in this stub, unlike the IDE, which passes
     * editor mouse events to them.
     */
    private final List<EditorMouseListener> mouseListeners = new CopyOnWriteArrayList<>();
    private final List<DocumentListener> documentListeners = new CopyOnWriteArrayList<>();

    private static <L> void add(List<L> list, L listener, Disposable parentDisposable) {
        list.add(listener);
        Disposer.register(parentDisposable, () -> list.remove(listener));
    }

    public void addSelectionListener(SelectionListener listener, Disposable parentDisposable) {
        add(selectionListeners, listener, parentDisposable);
    }

    public void addCaretListener(CaretListener listener, Disposable parentDisposable) {
        add(caretListeners, listener, parentDisposable);
    }

    public void addEditorMouseListener(EditorMouseListener listener, Disposable parentDisposable) {
        add(mouseListeners, listener, parentDisposable);
    }

    public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
        add(documentListeners, listener, parentDisposable);
    }

    /** Stand-in only: calls every listener, printing a listener's failure so the others still get the call. */
    public static <L> void fire(List<L> listeners, Consumer<L> call) {
        for (L l : listeners) {
            try {
                call.accept(l);
            } catch (RuntimeException e) {
                System.err.println("[stand-in] listener " + l.getClass().getName() + " failed: " + e);
                e.printStackTrace();
            }
        }
    }

    /** Stand-in only. */
    public void fireBeforeDocumentChange(DocumentEvent e) {
        fire(documentListeners, l -> l.beforeDocumentChange(e));
    }

    /** Stand-in only. */
    public void fireDocumentChanged(DocumentEvent e) {
        fire(documentListeners, l -> l.documentChanged(e));
    }

    /** Stand-in only. */
    public void fireSelectionChanged(SelectionEvent e) {
        fire(selectionListeners, l -> l.selectionChanged(e));
    }

    /** Stand-in only. */
    public void fireCaretPositionChanged(CaretEvent e) {
        fire(caretListeners, l -> l.caretPositionChanged(e));
    }
}
