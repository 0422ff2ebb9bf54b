// Stand-in for the IntelliJ Platform (not the real API): a notification (title, content, actions).
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
    private final String title;
    private final String content;
    private final List<AnAction> actions = new CopyOnWriteArrayList<>();
    private volatile boolean expired;

    /**
     * Ignores groupId and type, which the IntelliJ Platform's Notification keeps and returns
     * through getGroupId and getType.
     */
    public Notification(String groupId, String title, String content, NotificationType type) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public List<AnAction> getActions() {
        return actions;
    }

    public Notification addAction(AnAction action) {
        actions.add(action);
        return this;
    }

    public void expire() {
        expired = true;
        System.out.println("[stand-in] Notification expired: " + title);
    }

    public boolean isExpired() {
        return expired;
    }
}
