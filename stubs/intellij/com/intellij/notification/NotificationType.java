// Stand-in for the IntelliJ Platform (not the real API): the kind of a notification.
package com.intellij.notification;

public enum NotificationType {
    INFORMATION
}
