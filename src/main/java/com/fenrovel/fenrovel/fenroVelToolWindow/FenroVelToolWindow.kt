/*
 * Hosts one project's chat tool window. It shows a loader, checks the server, and then swaps in an
 * embedded browser that loads a shared endpoint. The IDE calls createToolWindowContent, which
 * registers the instance for its project, wires message-bus and editor listeners, and then either
 * builds the main panel directly or falls back to updateContent's polling loop. Editor events and
 * incoming chat messages launch coroutines on the IO scope. sendCommandWithType and autoSelectSend
 * read the editor under a read action and build message maps, and sendWebViewMessage posts JSON
 * into the page. The companion's initialize sets the endpoint and refreshes every live instance;
 * dispose tears down the browser, the listeners and the scope.
 */
package com.fenrovel.fenrovel.fenroVelToolWindow

import com.fenrovel.fenrovel.actions.ChatMessageListener
import com.fenrovel.fenrovel.server.ServerConnection
import com.google.gson.Gson
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.JBColor
import com.intellij.ui.content.Content
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.util.IconUtil
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Image
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import unnamed.ContextUtils

/**
 * One object serves as both the IDE's factory and the per-project window. A non-null project marks
 * an instance as already bound, so later calls are redirected to fresh instances.
 */
class FenroVelToolWindow : ToolWindowFactory, Disposable {
    /**
     * Replaced by setupMainPanel on every rebuild; the previous browser is disposed first so only
     * one is alive per instance.
     */
    private var browser: JBCefBrowser? = null
    private var toolWindow: ToolWindow? = null
    private var mainPanel: JPanel? = null
    /**
     * Set once in createToolWindowContent and cleared in dispose; several methods dereference it
     * with !!, so they must only run between those two points.
     */
    private var project: Project? = null
    internal val logger: Logger = LoggerFactory.getLogger(ServerConnection::class.java)
    internal val contextUtils: ContextUtils = ContextUtils()
    /**
     * Assigned only in setupMessageBusAndEditorListeners and disconnected in dispose. The
     * connection has no parent disposable, so that disconnect is what ends the subscriptions.
     */
    private lateinit var messageBusConnection: MessageBusConnection
    /**
     * Written on the EDT by the invokeLater in createToolWindowContent, and read later when the
     * connection check succeeds, to remove just the loader.
     */
    private var loaderContent: Content? = null // Declara el campo para loaderContent

    /**
     * Whitelist for handleIncomingMessage: any other "type" value is logged and dropped.
     */
    private val promptTypeAllowed: List<String> = listOf<String>(
        "askFenroVel",
        "explainFenroVel",
        "refactorFenroVel",
        "documentFenroVel",
        "findProblemsFenroVel",
        "getFenroVel",
        "unitTestFenroVel",
        "clearChat",
        "quickFixFenroVel",
        "selectionFenroVel",
        "copyFromTerminalFenroVel"
    )

    /**
     * SupervisorJob keeps one failing listener coroutine from cancelling its siblings. dispose
     * cancels the whole scope, and a cancelled scope also makes createToolWindowContent hand work
     * to a new instance.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        // At most one window instance per project. dispose removes an entry only while it still
        // maps to that same instance.
        private val instances = ConcurrentHashMap<Project, FenroVelToolWindow>()
        // Shared by every instance and null until initialize runs; updateContent does nothing
        // while it is null, and setupMainPanel needs it set.
        private var endpoint: String? = null


        // Stores the endpoint for all projects, then re-runs the readiness polling and panel
        // rebuild on every registered window, including ones still showing the loader.
        fun initialize(nextUrl: String) {
            println("Initializing with endpoint: $nextUrl")
            endpoint = nextUrl
            instances.values.forEach { it.updateContent() }
        }

        // La ventana del proyecto en el que trabaja el usuario
        fun getInstance(): FenroVelToolWindow {
            // Prefers the window of the last focused frame's project, then any registered window,
            // and throws if none have been created yet.
            return instances[IdeFocusManager.getGlobalInstance().lastFocusedFrame?.project] ?: instances.values.firstOrNull()
                ?: throw IllegalStateException("FenroVelToolWindow not initialized")
        }
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // La fábrica es una sola para todos los proyectos: cada ventana lleva su propia instancia
        if (this.project != null || !scope.isActive) return FenroVelToolWindow().createToolWindowContent(project, toolWindow)
        this.project = project
        this.toolWindow = toolWindow
        // Registration happens before any UI work, so getInstance and initialize can find this
        // window while the loader is still up.
        instances[project] = this

        // Mostrar el loader inmediatamente
        SwingUtilities.invokeLater {
            // The loader tab is closeable and titled with an empty string; it stays until the
            // connection result replaces it.
            loaderContent = toolWindow.contentManager.factory.createContent(createLoaderPanel(), "", false).apply {
                isCloseable = true
            }
            toolWindow.contentManager.addContent(loaderContent!!)
        }

        // Configura **todos** los listeners
        initializeListeners()

        // Lanza corrutina SOLO para isConnected
        scope.launch(Dispatchers.IO) {
            // Any exception from the connection check ends up in the catch below, which swaps the
            // tab for an error panel on the EDT.
            try {
                // Realiza la verificación con isConnected usando async/await
                val isConnected = async(block = FenroVelToolWindowCreateToolWindowContentIsConnectedClosure(this@FenroVelToolWindow)).await()

                if (isConnected) {
                    // Cambia al panel principal en el hilo de la UI
                    SwingUtilities.invokeLater {
                        // Removes only the loader, disposing it, before setupMainPanel clears any
                        // remaining content and installs the browser.
                        loaderContent?.let { toolWindow.contentManager.removeContent(it, true) }
                        setupMainPanel()
                    }
                } else {
                    // With a null endpoint this returns at once, leaving the loader on screen
                    // until initialize supplies one.
                    updateContent() // Maneja el caso en que no estás conectado
                }
            } catch (e: Exception) {
                logger.error("❌ Error en la corrutina de inicialización", e)
                SwingUtilities.invokeLater {
                    showErrorPanel("Error al inicializar la interfaz: ${e.message}")
                }
            }
        }

        // Registro del disposable
        Disposer.register(toolWindow.disposable, this)
    }

    /**
     * Listeners are only wired once a project is bound; without one, messageBusConnection stays
     * uninitialized.
     */
    private fun initializeListeners() {
        project?.let {
            setupMessageBusAndEditorListeners(it)
        }
    }

    /**
     * Builds the panel now, but defers installing it to a later EDT turn. That deferred step
     * clears all tool window content, adds the panel, and loads the endpoint. The returned panel
     * is the same one that step installs.
     */
    private fun setupMainPanel(): JPanel {
        return try {
            // Disposing the old browser before creating a new one keeps repeated rebuilds from
            // updateContent from leaving browsers alive.
            browser?.dispose()
            browser = null
            browser = JBCefBrowser()
            JPanel(BorderLayout()).apply {
                removeAll()
                add(browser!!.component, BorderLayout.CENTER)
                mainPanel = this

                // Runs after the current EDT event finishes, so content removed by the caller
                // (such as updateContent) is gone before the new panel is added.
                ApplicationManager.getApplication().invokeLater {
                    try {
                        toolWindow?.let { window ->
                            window.contentManager.removeAllContents(true)
                            val content = window.contentManager.factory.createContent(this@apply, "", false)
                            window.contentManager.addContent(content)
                            // Requires initialize to have set the endpoint; otherwise the !!
                            // throws, and the catch below replaces the tab with an error panel.
                            browser?.loadURL(endpoint!!)
                            this@apply.revalidate()
                            this@apply.repaint()
                        }
                    } catch (e: Exception) {
                        logger.error("❌ Error en la configuración del panel", e)
                        showErrorPanel("Error al configurar el panel: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("❌ Error en setupMainPanel", e)
            showErrorPanel("Error al inicializar la interfaz: ${e.message}")
            // On failure an empty, unattached panel is returned; the visible tab comes from
            // showErrorPanel instead.
            JPanel(BorderLayout())
        }
    }

    /**
     * Always hops to the EDT, so it can be called from pooled threads. After dispose, toolWindow
     * is null and the safe calls make it a no-op.
     */
    private fun showErrorPanel(message: String) {
        ApplicationManager.getApplication().invokeLater {
            val errorPanel = JPanel(BorderLayout()).apply {
                add(JLabel(message).apply {
                    horizontalAlignment = SwingConstants.CENTER
                }, BorderLayout.CENTER)
            }

            // Content is created before the old contents are removed, then becomes the tool
            // window's only tab.
            val content = toolWindow?.contentManager?.factory?.createContent(errorPanel, "", false)
            toolWindow?.contentManager?.removeAllContents(true)
            content?.let { toolWindow?.contentManager?.addContent(it) }
        }
    }

    // Función para crear un panel con el loader
    private fun createLoaderPanel(): JPanel {
        // An outer black GridBag panel centres a transparent inner panel that stacks the logo
        // above the animated loader.
        return JPanel(GridBagLayout()).apply {
            background = JBColor.BLACK

            // Panel para contener los elementos centrados
            val contentPanel = JPanel(GridBagLayout()).apply {
                isOpaque = false
            }

            // A single constraints object is reused for both rows. Its 20-pixel bottom inset set
            // for the logo also applies to the row-1 component, and GridBagLayout copies
            // constraints at each add.
            GridBagConstraints().apply {
                // Configuración del logo
                val fenroVelLogo: Icon = IconLoader.getIcon("/icons/logotype_fenrovel.svg", this@FenroVelToolWindow.javaClass)
                // Scales the logo icon by a factor of 15.
                val scaledLogo = IconUtil.scale(fenroVelLogo, null, 15f)
                val logoLabel = JLabel(scaledLogo)
                gridx = 0
                gridy = 0
                insets = JBUI.insetsBottom(20) // Espacio entre el logo y el loader
                contentPanel.add(logoLabel, this)

                // Configuración del GIF
                val gifUrl = this@FenroVelToolWindow.javaClass.getResource("/icons/loader2.gif")
                if (gifUrl != null) {
                    val originalIcon = ImageIcon(gifUrl)
                    // The scaled instance keeps the icon's own width and height, so the GIF is
                    // shown at its natural size.
                    val scaledIcon = ImageIcon(
                        originalIcon.image.getScaledInstance(
                            originalIcon.iconWidth,
                            originalIcon.iconHeight,
                            Image.SCALE_DEFAULT
                        )
                    )
                    val gifLabel = JLabel(scaledIcon)
                    gridx = 0
                    gridy = 1
                    contentPanel.add(gifLabel, this)
                } else {
                    // If the resource is missing, a text label takes row 1 so the layout keeps the
                    // same shape.
                    val warningLabel = JLabel("Error al cargar el GIF")
                    gridx = 0
                    gridy = 1
                    contentPanel.add(warningLabel, this)
                }
            }

            add(contentPanel)
        }
    }

    /**
     * Wires three groups: chat-topic messages, file-editor events, and global editor events. Each
     * event launches its own coroutine on scope; nothing here merges bursts of caret or document
     * events.
     */
    private fun setupMessageBusAndEditorListeners(project: Project) {
        // Created without a parent disposable, so it lives until dispose disconnects it.
        messageBusConnection = project.messageBus.connect()

        // Subscribe to ChatMessageListener
        messageBusConnection.subscribe(ChatMessageListener.TOPIC, object : ChatMessageListener {
            // Hops to the EDT before handing the map to handleIncomingMessage, which then starts
            // its own coroutine.
            override fun onMessageReceived(message: Map<String, Any>) {
                println("DEBUG: Message received in listener: $message")
                ApplicationManager.getApplication().invokeLater {
                    println("DEBUG: Processing message in invokeLater")
                    this@FenroVelToolWindow.handleIncomingMessage(message)
                }
            }

            // Both chat-topic callbacks defer to the EDT first, then launch their closure on the
            // IO scope, passing this window.
            override fun onEditorChanged() {
                ApplicationManager.getApplication().invokeLater {
                    scope.launch(block = FenroVelToolWindowSetupMessageBusAndEditorListenersOnEditorChangedClosure(this@FenroVelToolWindow))
                }
            }

            override fun onSelectionChanged() {
                ApplicationManager.getApplication().invokeLater {
                    scope.launch(block = FenroVelToolWindowSetupMessageBusAndEditorListenersOnSelectionChangedClosure(this@FenroVelToolWindow))
                }
            }
        })

        // Add file editor listener
        messageBusConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, FenroVelToolWindowSetupMessageBusAndEditorListenersFileEditorManagerClosure(project))

        // Add document change listener for current editor
        FileEditorManager.getInstance(project).selectedEditor?.let { editor ->
            if (editor is TextEditor) {
                // Only the editor selected at this moment gets this listener, and it is removed
                // when this window is disposed; editors opened later are covered by the global
                // document listener below.
                editor.editor.document.addDocumentListener(FenroVelToolWindowSetupMessageBusAndEditorListenersDocumentClosure(project), this)
            }
        }

        // Add global listeners
        EditorFactory.getInstance().eventMulticaster.apply {
            // The global multicaster listeners take the project as parent disposable, so they are
            // removed when the project closes rather than when this window is disposed.
            addSelectionListener(object : SelectionListener {
                override fun selectionChanged(e: SelectionEvent) {
                    scope.launch(block = FenroVelToolWindowSetupMessageBusAndEditorListenersSelectionChangedClosure(this@FenroVelToolWindow))
                }
            }, project)

            addCaretListener(object : CaretListener {
                override fun caretPositionChanged(event: CaretEvent) {
                    scope.launch(block = FenroVelToolWindowSetupMessageBusAndEditorListenersCaretPositionChangedClosure(this@FenroVelToolWindow))
                }
            }, project)

            // Both click and press launch work, so a single click can start two coroutines.
            addEditorMouseListener(object : EditorMouseListener {
                override fun mouseClicked(e: EditorMouseEvent) {
                    scope.launch(block = FenroVelToolWindowSetupMessageBusAndEditorListenersMouseClickedClosure(this@FenroVelToolWindow))
                }
                override fun mousePressed(e: EditorMouseEvent) {
                    scope.launch(block = FenroVelToolWindowSetupMessageBusAndEditorListenersMousePressedClosure(this@FenroVelToolWindow))
                }
            }, project)

            // Fires for edits in any document, not just the selected editor.
            addDocumentListener(object : DocumentListener {
                override fun documentChanged(event: DocumentEvent) {
                    scope.launch(block = FenroVelToolWindowSetupMessageBusAndEditorListenersDocumentChangedClosure(this@FenroVelToolWindow))
                }
            }, project)
        }

        // File selection listener
        messageBusConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            // A second FILE_EDITOR_MANAGER subscriber alongside the one above, so selection and
            // open events reach both.
            override fun selectionChanged(event: FileEditorManagerEvent) {
                scope.launch(block = FenroVelToolWindowSetupMessageBusAndEditorListenersFileSelectionChangedClosure(this@FenroVelToolWindow))
            }

            override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                scope.launch(block = FenroVelToolWindowSetupMessageBusAndEditorListenersFileOpenedClosure(this@FenroVelToolWindow))
            }
        })
    }

    /**
     * Returns Unit without sending anything when the selected editor is not a text editor.
     */
    private suspend fun sendCommandWithType(commandType: String) = withContext(Dispatchers.IO) {
        val fileEditorManager = FileEditorManager.getInstance(project!!)
        val editor = fileEditorManager.selectedEditor as? TextEditor ?: return@withContext

        ApplicationManager.getApplication().runReadAction {
            try {
                val document = editor.editor.document
                val selectionModel = editor.editor.selectionModel
                val caretModel = editor.editor.caretModel
                val file = editor.file

                // With no selection the whole document stands in, so from/to are still filled
                // unless the document is empty; they then point at the caret, since selection
                // start and end equal the caret offset.
                val selectedText = selectionModel.selectedText ?: document.text
                val fullText = document.text

                val fromLine = document.getLineNumber(selectionModel.selectionStart)
                val toLine = document.getLineNumber(selectionModel.selectionEnd) + 1
                // Drops only the last extension and lowercases the rest: "My.Test.kt" becomes
                // "my.test".
                val fileName = file?.name?.substringBeforeLast(".")?.lowercase()

                val message = mapOf(
                    "command" to "message",
                    "fileName" to fileName,
                    "language" to (file?.fileType?.name?.lowercase() ?: "unknown"),
                    "from" to if (selectedText.isNotEmpty()) mapOf(
                        "line" to fromLine,
                        "character" to (selectionModel.selectionStart - document.getLineStartOffset(fromLine))
                    ) else null,
                    "to" to if (selectedText.isNotEmpty()) mapOf(
                        "line" to toLine,
                        "character" to (selectionModel.selectionEnd - document.getLineStartOffset(toLine - 1))
                    ) else null,
                    "lines" to document.lineCount,
                    "lineAt" to mapOf(
                        "a" to document.getLineNumber(caretModel.offset) + 1,
                        "b" to "",
                        "c" to false
                    ),
                    "promptType" to commandType,
                    "selectedText" to selectedText.ifEmpty { fullText }
                )

                // The map is passed to a separate coroutine, so the read action returns without
                // waiting for whatever that closure does with it.
                scope.launch(block = FenroVelToolWindowSendCommandWithTypeClosure(this@FenroVelToolWindow, message))

            } catch (e: Exception) {
                logger.error("Error sending command with type: $commandType", e)
            }
        }
    }

    /**
     * Expects a String "type" key; a missing or non-string value returns silently, and an unlisted
     * value is only logged.
     */
    fun handleIncomingMessage(message: Map<String, Any>) {
        try {
            val type = message["type"] as? String ?: return

            if (type in promptTypeAllowed) {
                // Removes every "FenroVel" occurrence: "quickFixFenroVel" becomes "quickFix",
                // while "clearChat" passes through unchanged.
                val commandType = type.replace("FenroVel", "")
                scope.launch {
                    sendCommandWithType(commandType)
                }
            } else {
                logger.warn("Command type not allowed: $type")
            }
        } catch (e: Exception) {
            logger.error("Error handling incoming message: $message", e)
        }
    }

    /**
     * Serialises the map with Gson and injects it as a JavaScript object literal that is logged
     * and posted to the page's window with target origin '*'. When no browser exists, the call is
     * skipped.
     */
    fun sendWebViewMessage(message: Map<String, Any?>) {
        try {
            val gson = Gson()
            val jsonMessage = gson.toJson(message)
            logger.info("Sending message to WebView: $jsonMessage")

            browser?.cefBrowser?.executeJavaScript(
                """
            console.log('Received message:', $jsonMessage); window.postMessage($jsonMessage, '*');
        """.trimIndent(),
                browser?.cefBrowser?.url,
                0
            )
        } catch (e: Exception) {
            logger.error("Error sending message to WebView: $message", e)
        }
    }

    /**
     * If sendWebViewMessage throws, the coroutine waits 10 s and tries once more; a second failure
     * is only logged.
     */
    suspend fun sendMsg(message: Map<String, Any?>) {
        println("DEBUG: Sending message to server: $message")
        try {
            sendWebViewMessage(message)
        } catch (e: Exception) {
            logger.error("Error sending message, retrying...", e)
            delay(10000)
            try {
                sendWebViewMessage(message)
            } catch (e: Exception) {
                logger.error("Retry failed", e)
            }
        }
    }

    /**
     * Same editor snapshot as sendCommandWithType, but with a fixed "selection" promptType and a
     * capitalised file name.
     */
    suspend fun autoSelectSend() = withContext(Dispatchers.IO) {
        val fileEditorManager = FileEditorManager.getInstance(project!!)
        val editor = fileEditorManager.selectedEditor as? TextEditor ?: return@withContext

        ApplicationManager.getApplication().runReadAction {
            try {
                val document = editor.editor.document
                val selectionModel = editor.editor.selectionModel
                val caretModel = editor.editor.caretModel
                val file = editor.file

                val selectedText = selectionModel.selectedText ?: document.text
                val fullText = document.text

                val fromLine = document.getLineNumber(selectionModel.selectionStart)
                val toLine = document.getLineNumber(selectionModel.selectionEnd) + 1

                // "my.Test.KT" becomes "my.test", then "My.test": only the first character is
                // uppercased after lowercasing.
                val fileName = file?.name?.substringBeforeLast(".")
                    ?.lowercase()
                    ?.replaceFirstChar { it.uppercase() }

                val message = mapOf(
                    "promptType" to "selection",
                    "command" to "message",
                    "selectedText" to selectedText.ifEmpty { fullText },
                    "fileName" to fileName,
                    "language" to (file?.fileType?.name?.lowercase() ?: "unknown"),
                    "from" to if (selectedText.isNotEmpty()) mapOf(
                        "line" to fromLine,
                        "character" to (selectionModel.selectionStart - document.getLineStartOffset(fromLine))
                    ) else null,
                    "to" to if (selectedText.isNotEmpty()) mapOf(
                        "line" to toLine,
                        "character" to (selectionModel.selectionEnd - document.getLineStartOffset(toLine - 1))
                    ) else null,
                    "lines" to document.lineCount,
                    "lineAt" to mapOf(
                        "a" to document.getLineNumber(caretModel.offset) + 1,
                        "b" to "",
                        "c" to false
                    )
                )

                // Hands the map to a separate coroutine, as in sendCommandWithType.
                scope.launch(block = FenroVelToolWindowAutoSelectSendClosure(this@FenroVelToolWindow, message))
            } catch (e: Exception) {
                logger.error("Error in autoSelectSend", e)
            }
        }
    }

    /**
     * Runs its closure on Dispatchers.Default, passing isAutoSelect (false unless given) and this
     * window.
     */
    internal suspend fun onDidChangeActiveTextEditor(isAutoSelect: Boolean = false) =
        withContext(Dispatchers.Default, FenroVelToolWindowOnDidChangeActiveTextEditorClosure(isAutoSelect, this))

    /**
     * Takes the selected text editor's contents under a read action and hands them, with its live
     * selection model, to a coroutine. The text is fixed now, but anything read from the model
     * later reflects the selection at that later moment.
     */
    internal suspend fun onDidChangeTextEditorSelection() = withContext(Dispatchers.Default) {
        try {
            ApplicationManager.getApplication().runReadAction {
                try {
                    val fileEditorManager = FileEditorManager.getInstance(project!!)
                    val editor = fileEditorManager.selectedEditor as? TextEditor ?: return@runReadAction

                    val selectionModel = editor.editor.selectionModel
                    val document = editor.editor.document
                    val fullText = document.text
                    scope.launch(block = FenroVelToolWindowOnDidChangeTextEditorSelectionClosure(fullText, this@FenroVelToolWindow, selectionModel))

                } catch (e: Exception) {
                    logger.error("Error processing runReadAction in onDidChangeTextEditorSelection", e)
                }
            }
        } catch (e: Exception) {
            logger.error("Error in onDidChangeTextEditorSelection", e)
        }
    }

    /**
     * Polls on a pooled thread so the EDT is not blocked, then rebuilds the browser panel on the
     * EDT once the server answers 200.
     */
    private fun updateContent() {
        if (endpoint == null) {
            return
        }
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                var attempts = 0
                logger.info("🔁 Iniciando ciclo de intentos de conexión")
                // Up to 10 two-second sleeps. The condition probes again before testing attempts,
                // so a dead server gets 11 probes here and a 12th below, each of which can block
                // for its own timeouts.
                while (!isServerReady() && attempts < 10) {
                    Thread.sleep(2000)
                    attempts++
                }

                // The recheck lets a server that came up on the final probe still proceed;
                // otherwise an error panel replaces the loader.
                if (attempts >= 10 && !isServerReady()) return@executeOnPooledThread showErrorPanel("No se pudo conectar con el servidor")

                ApplicationManager.getApplication().invokeLater {
                    try {
                        toolWindow?.contentManager?.let { contentManager ->
                            logger.info("🗑️ Intentando remover contenidos antiguos")
                            contentManager.removeAllContents(true)
                            logger.info("✅ Contenidos antiguos removidos")

                            // Content was just cleared here, and setupMainPanel clears it again in
                            // its own deferred step before adding the browser.
                            setupMainPanel()
                            toolWindow?.component?.revalidate()
                            toolWindow?.component?.repaint()
                        }
                    } catch (e: Exception) {
                        logger.error("❌ Error actualizando contenido", e)
                    }
                }
            } catch (e: Exception) {
                logger.error("❌ Error en updateContent", e)
            }
        }
    }

    /**
     * Blocking HTTP GET against the shared endpoint; true only for status 200 after redirects are
     * followed, and false for any other status, a null endpoint or any exception.
     */
    internal fun isServerReady(): Boolean {
        println("Checking server readiness for endpoint: $endpoint")
        return try {
            // The local copy holds one non-null value for this probe even if initialize changes
            // the shared field meanwhile.
            val endpoint = endpoint ?: return false
            val url = URL(endpoint)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // With both limits at 30 s, a single unresponsive probe can take about a minute.
                connectTimeout = 30000
                readTimeout = 30000
                instanceFollowRedirects = true
            }
            println("Connecting to server...")
            val responseCode = connection.responseCode
            println("Server response code: $responseCode")
            connection.disconnect()
            responseCode == 200
        } catch (e: Exception) {
            e.printStackTrace()
            println("Error checking server: ${e.message}")
            false
        }
    }

    /**
     * All teardown runs later on the EDT. Registration under toolWindow.disposable triggers it
     * when the tool window goes away.
     */
    override fun dispose() {
        SwingUtilities.invokeLater {
            logger.info("Iniciando cierre de FenroVelToolWindow")
            try {
                // Ends the chat and file-editor subscriptions; the global editor listeners stay
                // tied to the project's lifetime instead.
                messageBusConnection.disconnect()
                browser?.let { jcefBrowser ->
                    jcefBrowser.cefBrowser.stopLoad()
                    jcefBrowser.cefBrowser.close(false)
                    Disposer.dispose(jcefBrowser)
                    logger.info("Browser JCEF cerrado correctamente")
                }
                browser = null
                toolWindow = null
                mainPanel = null
                // Two-argument remove leaves the map alone if another instance has since been
                // registered for the same project.
                project?.let { instances.remove(it, this) }
                project = null
                // Cancels every outstanding listener and send coroutine, and marks this object so
                // a later createToolWindowContent call is delegated to a new instance.
                scope.cancel()
            } catch (e: Exception) {
                logger.error("Error al cerrar el browser JCEF", e)
            }
            logger.info("FenroVelToolWindow cerrado")
        }
    }
}
