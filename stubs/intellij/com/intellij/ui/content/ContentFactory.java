// Stand-in for the IntelliJ Platform (not the real API): makes tool window contents.
package com.intellij.ui.content;

import javax.swing.JComponent;

public class ContentFactory {
    private static final ContentFactory instance = new ContentFactory();

    public static ContentFactory getInstance() {
        return instance;
    }

    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        // isLockable is ignored here, while the platform lets such contents be pinned.
        return new Content(component, displayName);
    }
}
