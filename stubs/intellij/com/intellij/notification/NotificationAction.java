// Stand-in for the IntelliJ Platform (not the real API): an action shown in a notification.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public abstract class NotificationAction extends AnAction {
    public NotificationAction(String text) {
        super(text);
    }

    public static NotificationAction createSimple(String text, Runnable action) {
        return new NotificationAction(text) {
            @Override
            public void actionPerformed(AnActionEvent e, Notification notification) {
                action.run();
            }
        };
    }

    @Override
    public final void actionPerformed(AnActionEvent e) {
        // Passes null for the notification; the IntelliJ Platform takes it from the event.
        actionPerformed(e, null);
    }

    public abstract void actionPerformed(AnActionEvent e, Notification notification);
}
