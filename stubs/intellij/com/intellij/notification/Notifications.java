// Stand-in for the IntelliJ Platform (not the real API): Bus.notify prints the notification and keeps it (Bus.shown).
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface Notifications {
    class Bus {
        /** Stand-in only: every notification shown, in order. */
        public static final List<Notification> shown = new CopyOnWriteArrayList<>();

        public static void notify(Notification notification) {
            shown.add(notification);
            StringBuilder line = new StringBuilder("[stand-in] Notification: ")
                    .append(notification.getTitle()).append(" — ").append(notification.getContent());
            for (AnAction action : notification.getActions()) line.append(" [").append(action.getTemplateText()).append(']');
            System.out.println(line);
        }
    }
}
