// Stand-in for the IntelliJ Platform (not the real API): a notification (title, content, actions).
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;
    private final List<AnAction> actions = new CopyOnWriteArrayList<>();
    private volatile boolean expired;

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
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
