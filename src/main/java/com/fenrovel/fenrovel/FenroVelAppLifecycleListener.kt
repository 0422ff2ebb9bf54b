/*
 * Keeps one settings watcher per open project and re-runs the plugin's initialization when watched
 * JSON files are edited. When the app frame is created, it initializes the FenroVelPlugin service
 * and subscribes to project open and close events. A SettingsListener is created for each project
 * that is already open or opens later, and it is disposed when that project closes. Each
 * SettingsListener waits for files named secret.json or globalState.json to open in an editor,
 * attaches one document listener per file, and throttles edits so at most one re-initialization
 * starts per second per project. On app closing, it shuts the service down, then disposes all
 * watchers and cancels the shared coroutine scope.
 */
package com.fenrovel.fenrovel

import com.intellij.execution.process.OSProcessHandler
import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class FenroVelAppLifecycleListener : AppLifecycleListener {

    companion object {
        val logger = Logger.getInstance(FenroVelAppLifecycleListener::class.java)
        /**
         * Matched against the bare file name only, so a file with one of these names in any
         * directory is watched.
         */
        private val SETTINGS_FILES = setOf("secret.json", "globalState.json")
        /**
         * Minimum gap between two triggered re-initializations; edits inside the gap are dropped,
         * not postponed.
         */
        private const val DEBOUNCE_TIME = 1000L // milliseconds
    }

    /**
     * Keyed by project so each project has at most one SettingsListener; entries leave on project
     * close or app closing.
     */
    private val listeners = ConcurrentHashMap<Project, SettingsListener>()
    /**
     * SupervisorJob keeps one failed re-initialization coroutine from cancelling the others; this
     * scope is shared by every SettingsListener and cancelled only in appClosing.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override fun appFrameCreated(commandLineArgs: MutableList<String>) {
        logger.info("FenroVelPlugin: appFrameCreated called with arguments: $commandLineArgs")

        ApplicationManager.getApplication().getService(FenroVelPlugin::class.java)?.initializePlugin()

        // This connection is not disposed in this class, so project events keep arriving while the
        // application runs.
        val connection = ApplicationManager.getApplication().messageBus.connect()
        connection.subscribe(ProjectManager.TOPIC, object : ProjectManagerListener {

            // Runs when the listener object is built, before subscribe, so projects opened earlier
            // still get a watcher; projectOpened covers later ones.
            init {
                ProjectManager.getInstance().openProjects
                    .filter { !it.isDisposed }
                    .forEach { initializeProjectListener(it) }
            }

            override fun projectOpened(project: Project) {
                initializeProjectListener(project)
            }

            override fun projectClosed(project: Project) {
                cleanupProjectListener(project)
            }
        })
    }

    private fun initializeProjectListener(project: Project) {
        // The containsKey check only skips the log line for known projects; computeIfAbsent is
        // what keeps a single SettingsListener per project under racing calls.
        if (!project.isDisposed && !listeners.containsKey(project)) {
            listeners.computeIfAbsent(project) { SettingsListener(it, coroutineScope) }
            logger.info("Listener initialized: ${project.name}")
        }
    }

    private fun cleanupProjectListener(project: Project) {
        // remove returns null for a project without a watcher, so dispose is then skipped.
        listeners.remove(project)?.dispose()
        logger.info("Listener removed: ${project.name}")
    }

    override fun appClosing() {
        // runBlocking makes app closing wait until shutdown and cleanup have finished.
        runBlocking {
            try {
                logger.info("FenroVelPlugin: Starting shutdown")
                ApplicationManager.getApplication().getService(FenroVelPlugin::class.java)?.shutdownPlugin()
            } catch (e: Exception) {
                logger.error("Error during shutdown", e)
                // If shutdownPlugin throws, the watchers are not disposed and the scope is not
                // cancelled.
                return@runBlocking
            }
            try {
                cleanupListeners()
                coroutineScope.cancel()
            } catch (e: Exception) {
                logger.error("Error during shutdown", e)
            }
        }
    }

    private fun cleanupListeners() {
        listeners.values.forEach { it.dispose() }
        listeners.clear()
        logger.info("Listeners cleaned")
    }

    private class SettingsListener(
        private val project: Project,
        private val coroutineScope: CoroutineScope
    ) {
        /**
         * Parent disposable for the editor subscription and every document listener, so disposing
         * it detaches them all.
         */
        private val connection = project.messageBus.connect()
        /**
         * Time of the last triggered re-initialization, shared by all watched files of this
         * project.
         */
        private val lastChangeTime = AtomicLong(0)
        private var serverProcess: OSProcessHandler? = null
        private val documentListeners = ConcurrentHashMap<VirtualFile, DocumentListener>()

        init {
            setupFileEditorListener()
        }

        private fun setupFileEditorListener() {
            connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    if (SETTINGS_FILES.contains(file.getName())) {
                        logger.info("Configuration file detected: ${file.getName()}")
                        subscribeToDocument(file)
                    }
                }
            })
        }

        private fun subscribeToDocument(file: VirtualFile) {
            // Files for which no document exists are skipped.
            val document = FileDocumentManager.getInstance().getDocument(file) ?: return
            val listener = object : DocumentListener {
                override fun documentChanged(event: DocumentEvent) {
                    val currentTime = System.currentTimeMillis()
                    // Example: with the last trigger at 5000 ms, an edit at 5600 is ignored and
                    // one at 6100 fires, since 1100 > 1000.
                    if (currentTime - lastChangeTime.get() > DEBOUNCE_TIME) {
                        lastChangeTime.set(currentTime)
                        coroutineScope.launch {
                            try {
                                // invokeAndWait moves onto the UI thread, where runWriteAction
                                // must run; the coroutine thread blocks until initialization
                                // returns.
                                ApplicationManager.getApplication().invokeAndWait {
                                    ApplicationManager.getApplication().runWriteAction {
                                        ApplicationManager.getApplication().getService(FenroVelPlugin::class.java)?.initializePlugin()
                                    }
                                }
                            } catch (e: Exception) {
                                logger.error("Error while restarting plugin", e)
                            }
                        }
                    }
                }
            }

            // putIfAbsent stops a reopened file from getting a second listener; passing connection
            // removes the listener when that connection is disposed.
            if (documentListeners.putIfAbsent(file, listener) == null) document.addDocumentListener(listener, connection)
        }

        fun dispose() {
            try {
                serverProcess?.destroyProcess()
                serverProcess = null
                // Clearing the map only drops references; the listeners themselves are detached by
                // connection.dispose().
                documentListeners.clear()
                connection.dispose()
            } catch (e: Exception) {
                logger.error("Error in dispose", e)
            }
        }
    }
}
