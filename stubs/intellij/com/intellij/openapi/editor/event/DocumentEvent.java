// Stand-in for the IntelliJ Platform (not the real API): a change in a Document.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

import java.util.EventObject;

/**
 * Offers no getters for offset or fragments, unlike the IntelliJ Platform's DocumentEvent.
 */
public class DocumentEvent extends EventObject {
    private final int offset;
    private final CharSequence oldFragment;
    private final CharSequence newFragment;

    public DocumentEvent(Document document, int offset, CharSequence oldFragment, CharSequence newFragment) {
        super(document);
        this.offset = offset;
        this.oldFragment = oldFragment;
        this.newFragment = newFragment;
    }

    @Override
    public String toString() {
        return "DocumentEvent(offset=" + offset + ", old='" + oldFragment + "', new='" + newFragment + "')";
    }
}
