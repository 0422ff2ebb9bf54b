// Stand-in for the IntelliJ Platform (not the real API): the contents of a tool window; addContent prints what it shows.
package com.intellij.ui.content;

import com.intellij.ui.jcef.JBCefBrowser;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentManager {
    private final String toolWindowId;
    private final List<Content> contents = new CopyOnWriteArrayList<>();

    public ContentManager(String toolWindowId) {
        this.toolWindowId = toolWindowId;
    }

    public ContentFactory getFactory() {
        return ContentFactory.getInstance();
    }

    public void addContent(Content content) {
        contents.add(content);
        System.out.println("[stand-in] ToolWindow " + toolWindowId + " shows: " + summary(content.getComponent()));
    }

    /**
     * Ignores dispose, unlike the IntelliJ Platform, which disposes the removed content when it is
     * true; returns whether the content was present.
     */
    public boolean removeContent(Content content, boolean dispose) {
        return contents.remove(content);
    }

    /**
     * The dispose flag is ignored here too, so removed contents are never disposed.
     */
    public void removeAllContents(boolean dispose) {
        contents.clear();
    }

    public Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    /** Stand-in only: the labels (text, icon) and JCEF browsers in a component tree. */
    public static String summary(Component component) {
        List<String> items = new ArrayList<>();
        collect(component, items);
        return items.isEmpty() ? "(nothing)" : String.join(", ", items);
    }

    private static void collect(Component c, List<String> items) {
        if (c instanceof JBCefBrowser.BrowserComponent) {
            items.add("JCEF browser");
            return;
        }
        if (c instanceof JLabel label) {
            if (label.getText() != null && !label.getText().isEmpty()) items.add("\"" + label.getText() + "\"");
            if (label.getIcon() != null) items.add("icon " + describe(label.getIcon()));
        }
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) collect(child, items);
        }
    }

    private static String describe(Icon icon) {
        if (icon instanceof ImageIcon image) {
            return image.getDescription() != null ? image.getDescription()
                    : "image " + image.getIconWidth() + "x" + image.getIconHeight();
        }
        return icon.toString();
    }
}
