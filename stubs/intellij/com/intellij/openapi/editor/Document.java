// Stand-in for the IntelliJ Platform (not the real API): a text document with change listeners.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Document {
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String text;

    public Document(CharSequence text) {
        this.text = text.toString();
    }

    public String getText() {
        return text;
    }

    public int getTextLength() {
        return text.length();
    }

    /** Number of lines; 0 for an empty document, and a final line break starts one more line. */
    public int getLineCount() {
        String t = text;
        if (t.isEmpty()) return 0;
        return (int) t.chars().filter(c -> c == '\n').count() + 1;
    }

    public int getLineNumber(int offset) {
        String t = text;
        if (offset < 0 || offset > t.length()) throw new IndexOutOfBoundsException("offset " + offset + ", length " + t.length());
        int line = 0;
        for (int i = 0; i < offset; i++) if (t.charAt(i) == '\n') line++;
        return line;
    }

    public int getLineStartOffset(int line) {
        String t = text;
        int offset = 0;
        for (int i = 0; i < line; i++) {
            offset = t.indexOf('\n', offset) + 1;
            if (offset == 0) throw new IndexOutOfBoundsException("line " + line + ", count " + getLineCount());
        }
        return offset;
    }

    public void insertString(int offset, CharSequence s) {
        replaceString(offset, offset, s);
    }

    /**
     * Changes are made without checking for write access, whereas the platform's document refuses
     * changes made outside a write action.
     */
    public void replaceString(int start, int end, CharSequence s) {
        DocumentEvent event;
        synchronized (this) {
            String t = text;
            if (start < 0 || end > t.length() || start > end)
                throw new IndexOutOfBoundsException("range " + start + ".." + end + ", length " + t.length());
            event = new DocumentEvent(this, start, t.substring(start, end), s.toString());
            fireBefore(event);
            text = t.substring(0, start) + s + t.substring(end);
        }
        EditorEventMulticaster.fire(listeners, l -> l.documentChanged(event));
        EditorFactory.getInstance().getEventMulticaster().fireDocumentChanged(event);
    }

    private void fireBefore(DocumentEvent event) {
        EditorEventMulticaster.fire(listeners, l -> l.beforeDocumentChange(event));
        EditorFactory.getInstance().getEventMulticaster().fireBeforeDocumentChange(event);
    }

    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }

    public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }
}
