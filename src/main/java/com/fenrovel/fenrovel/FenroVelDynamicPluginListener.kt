/*
 * Shows a restart notification when this plugin itself is loaded dynamically.
 */
package com.fenrovel.fenrovel

import com.fenrovel.fenrovel.actions.RestartIDE
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger

class FenroVelDynamicPluginListener : DynamicPluginListener {

    companion object {
        val logger = Logger.getInstance(FenroVelDynamicPluginListener::class.java)
    }

    override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
        // Load events for any other plugin are ignored.
        if (pluginDescriptor.pluginId.idString == "com.fenrovel.FenroVel") {
            logger.info("FenroVelPlugin: pluginLoaded")
            // The notification is queued to run later on the UI thread instead of inside the load
            // callback.
            ApplicationManager.getApplication().invokeLater {
                RestartIDE().showRestartNotification()
            }
        }
    }
}
