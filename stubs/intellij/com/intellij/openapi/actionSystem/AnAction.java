// Stand-in for the IntelliJ Platform (not the real API): an action with a text.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    private final String templateText;

    public AnAction() {
        this(null);
    }

    public AnAction(String text) {
        this.templateText = text;
    }

    public abstract void actionPerformed(AnActionEvent e);

    public String getTemplateText() {
        return templateText;
    }
}
