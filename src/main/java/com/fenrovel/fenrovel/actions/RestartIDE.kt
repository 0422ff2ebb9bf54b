/*
 * Offers an IDE restart through a balloon notification. Running the action builds an information
 * notification with Yes and No buttons and posts it at application level. Yes asks the application
 * to restart; both buttons expire the notification.
 */
package com.fenrovel.fenrovel.actions

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationEx

class RestartIDE : AnAction() {

    override fun actionPerformed(e: AnActionEvent) {
        showRestartNotification()
    }

    /**
     * Public, so it can be called without an action event; each call builds and posts a fresh
     * notification.
     */
    fun showRestartNotification() {
        val notification = Notification(
            "Plugin Installation",
            "Restart IDE Required",
            "To complete the installation, a restart is required. Do you want to restart now?",
            NotificationType.INFORMATION
        )

        notification.addAction(
            NotificationAction.createSimple(
                "Yes"
            ) {
                // Restart IDE
                restartIDE()
                // Expire is called after the restart request, so the balloon also closes if the
                // application keeps running.
                notification.expire()
            }
        )

        notification.addAction(
            NotificationAction.createSimple(
                "No"
            ) {
                // Close notification
                notification.expire()
            }
        )
        Notifications.Bus.notify(notification)
    }


    private fun restartIDE() {
        // The cast gives access to the restart overload that takes a boolean, and fails with a
        // ClassCastException if the application is not an ApplicationEx.
        val app = ApplicationManager.getApplication() as ApplicationEx
        // Passing true marks the exit as already confirmed, since the user just chose Yes.
        app.restart(true)
    }
}
