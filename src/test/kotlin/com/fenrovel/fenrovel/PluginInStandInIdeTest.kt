/*
 * Drives the plugin end to end inside StandInIde, using one test instance and a fixed test order,
 * so each test starts from the state the earlier ones left. openIde prepares Node, the chat UI
 * server and a project. Test 1 starts the servers, and later tests unload, re-initialize, and
 * finally close the plugin. Tests act through StandInIde.command, IDE message buses and HTTP calls
 * to the local API on ServerConnection.jetBrainsPort. They observe what JBCefBrowser records,
 * Notifications.Bus.shown, ApplicationImpl.restartCount and whether port 54112 accepts
 * connections, so a test run alone does not find the state it expects.
 */
package com.fenrovel.fenrovel

import com.fenrovel.fenrovel.fenroVelToolWindow.FenroVelToolWindow
import com.fenrovel.fenrovel.server.ServerConnection
import com.fenrovel.fenrovel.utils.NodeVerifier
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.idea.StandInIde
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.intellij.ui.content.ContentManager
import com.intellij.ui.jcef.JBCefBrowser
import java.io.File
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import unnamed.ContextUtils

// The plugin in the stand-in IDE as the IDE joins it (plugin.xml), with the real start of its servers:
// Node.js from a dist folder made here, whose bin/node hands on to this machine's node, and the chat UI stand-in.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PluginInStandInIdeTest {
    /**
     * Three lines: "fun main() {" plus its line end is 13 characters, so offset 20 lies 7
     * characters into the println line; test 2 relies on these lengths.
     */
    private val code = "fun main() {\n    println(\"hola\")\n}\n"
    /**
     * Filled with files in openIde; every test after that works on this project until test 8 adds
     * a second one.
     */
    private val project = Files.createTempDirectory("fenrovel-project").toFile()
    private val http = HttpClient.newHttpClient()

    @BeforeAll
    fun openIde() {
        // Builds a Node distribution under target/test-node-dist. It holds a folder named by
        // version and platform, whose bin/node is a shell script that runs this machine's node
        // with all its arguments, and a gzipped tar of that folder under the version folder.
        val platform = NodeVerifier.getNodePlatform()
        val dist = File("target/test-node-dist").absoluteFile
        val node = File(dist, "node-v18.20.5-$platform/bin/node")
        node.parentFile.mkdirs()
        node.writeText("#!/bin/sh\nexec node \"$@\"\n")
        File(dist, "v18.20.5").mkdirs()
        ProcessBuilder("tar", "czf", "v18.20.5/node-v18.20.5-$platform.tar.gz", "node-v18.20.5-$platform")
            .directory(dist).inheritIO().start().waitFor()
        // The plugin is pointed at the distribution through this property. A directory's file URI
        // ends with a slash, which is removed so the value has no trailing slash.
        System.setProperty("fenrovel.node.dist", dist.toURI().toString().removeSuffix("/"))
        // Replaces the chat UI's standalone/server.js in ServerConnection.nodejsDir with the one
        // under stubs/chat-ui, so the server the plugin starts is that script.
        File("stubs/chat-ui/standalone/server.js")
            .copyTo(File(ServerConnection.nodejsDir, "standalone/server.js"), overwrite = true)

        // Only the two files under src are expected back from /allPaths in test 4. The jar and the
        // files in .idea, build, target, out and a nested build folder are there to be left out.
        listOf("src/Main.kt" to code, "src/Other.kt" to "val other = 1\n", "lib.jar" to "", "sub/build/gen.txt" to "",
            ".idea/workspace.xml" to "", "build/out.txt" to "", "target/classes.txt" to "", "out/x.txt" to "")
            .forEach { (path, text) -> File(project, path).apply { parentFile.mkdirs() }.writeText(text) }
        // autoSelect starts off in globalState.json; test 3 turns it on.
        runBlocking { ContextUtils().update("autoSelect", "false", "globalState.json") }

        // The order matters: the project and its open file must exist before the tool windows are
        // created, since test 1 reads the FenroVel tool window of this project.
        StandInIde.loadPlugin()
        StandInIde.openProject(project.path)
        StandInIde.openFile("src/Main.kt")
        StandInIde.createToolWindows()
    }

    /**
     * Polls every 100 ms until the lambda gives a non-null value, which is returned, or fails once
     * the deadline passes. The default of 60 seconds allows about 600 polls. A Boolean condition
     * is waited on by returning true.takeIf { condition }.
     */
    private fun <T> waitFor(what: String, seconds: Int = 60, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            value()?.let { return it }
            Thread.sleep(100)
        }
        fail("Timed out waiting for $what")
    }

    /**
     * Joins the summaries of all contents of the FenroVel tool window with ", ", so one content
     * gives its summary alone.
     */
    private fun shown() = StandInIde.toolWindow("FenroVel").contentManager.contents.joinToString { ContentManager.summary(it.component) }

    /**
     * Each script is expected as window.postMessage(<json>, '*'). The JSON between the two is
     * parsed, and only objects with the given promptType are kept, in the order the scripts ran.
     */
    private fun messages(promptType: String): List<JsonObject> = JBCefBrowser.executedScripts
        .map { Json.parseToJsonElement(it.substringAfter("window.postMessage(").substringBeforeLast(", '*')")).jsonObject }
        .filter { it["promptType"]?.jsonPrimitive?.content == promptType }

    /**
     * Reads ServerConnection.jetBrainsPort on every call, so requests follow the port after a
     * re-initialization moves it. The body is returned whatever the status.
     */
    private fun api(method: String, path: String, body: String = ""): String = http.send(
        HttpRequest.newBuilder(URI("http://localhost:${ServerConnection.jetBrainsPort}$path"))
            .header("Content-Type", "application/json")
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()
    ).body()

    /**
     * A successful TCP connect to 54112 means the chat UI server is listening.
     */
    private fun chatUiUp() = try {
        Socket("localhost", 54112).close()
        true
    } catch (e: Exception) {
        false
    }

    @Test
    @Order(1)
    fun `the start installs Node, starts the chat UI and the tool window turns from the loader to it`() {
        // An empty invokeAndWait returns only after events queued earlier on the event thread have
        // run, so the loader content is in place before it is read.
        SwingUtilities.invokeAndWait {}
        // Before the start, the tool window shows only the loader with the logo icon.
        assertTrue(shown().contains("icon /icons/logotype_fenrovel.svg"), shown())

        // Signals that the frame is up, which starts the Node install and the servers.
        StandInIde.appFrameCreated(listOf(project.path))

        val url = waitFor("the chat UI in the tool window") {
            JBCefBrowser.loadedUrls.lastOrNull()?.takeIf { it.startsWith("http://localhost:54112/") }
        }
        // The chat UI is loaded with the local API's port as its path.
        assertEquals("http://localhost:54112/${ServerConnection.jetBrainsPort}", url)
        assertEquals("JCEF browser", shown())
        val node = File(NodeVerifier.nodeExecutablePath!!)
        // The node found must be the installed copy inside nodejsDir and executable, not the
        // script in the distribution.
        assertTrue(node.canExecute() && node.startsWith(ServerConnection.nodejsDir))
        waitFor("the local API") { api("GET", "/provider").takeIf { it.isNotEmpty() } }
    }

    @Test
    @Order(2)
    fun `code actions post the selection or the whole text with their prompt type, other types nothing`() {
        StandInIde.command("select 0 20")
        // A message of an unknown type goes in before the action; the last assert checks that
        // nothing with prompt type "bogus" was posted.
        FenroVelToolWindow.getInstance().handleIncomingMessage(mapOf("type" to "bogusFenroVel"))
        StandInIde.command("action FenroVel.Explain")

        val explain = waitFor("explain") { messages("explain").firstOrNull() }
        assertEquals(code.substring(0, 20), explain["selectedText"]!!.jsonPrimitive.content)
        assertEquals("main", explain["fileName"]!!.jsonPrimitive.content)
        assertEquals("kotlin", explain["language"]!!.jsonPrimitive.content)
        assertEquals(0, explain["from"]!!.jsonObject["line"]!!.jsonPrimitive.int)
        assertEquals(2, explain["to"]!!.jsonObject["line"]!!.jsonPrimitive.int)
        assertEquals(7, explain["to"]!!.jsonObject["character"]!!.jsonPrimitive.int)

        // An empty selection at offset 5 makes UnitTest send the whole document text.
        StandInIde.command("select 5 5")
        StandInIde.command("action FenroVel.UnitTest")

        assertEquals(code, waitFor("unitTest") { messages("unitTest").firstOrNull() }["selectedText"]!!.jsonPrimitive.content)
        assertEquals(emptyList(), messages("bogus"))
    }

    @Test
    @Order(3)
    fun `with autoSelect on, selection, caret, edit and file switch post the selection`() {
        runBlocking { ContextUtils().update("autoSelect", "true", "globalState.json") }
        val editor = { FileEditorManager.getInstance(StandInIde.project).selectedTextEditor!! }
        // After each event the last selection message names Main until the file switch opens
        // Other.kt. The POST to /autoSelect comes after that, so it reports Other too.
        val events = listOf<Pair<String, () -> Unit>>(
            "selection" to { StandInIde.command("select 4 8") },
            "caret" to { SwingUtilities.invokeAndWait { editor().caretModel.moveToOffset(2) } },
            "edit" to { StandInIde.command("type 0 // hola") },
            "file switch" to { StandInIde.command("open src/Other.kt") },
            "POST /autoSelect" to { assertEquals("true", api("POST", "/autoSelect", """{"enabled": "true"}""")) }
        )
        for ((event, act) in events) {
            // The pause and the clear leave only messages posted after act(), so a late message
            // from the previous event is not taken for this one.
            Thread.sleep(300)
            JBCefBrowser.executedScripts.clear()
            act()
            val message = waitFor(event, 10) { messages("selection").lastOrNull() }
            assertEquals(if (event == "file switch" || event.startsWith("POST")) "Other" else "Main", message["fileName"]!!.jsonPrimitive.content)
        }
        assertEquals("true", api("GET", "/autoSelect"))
    }

    @Test
    @Order(4)
    fun `the API lists the project's files without ignored folders and works on the editor and clipboard`() {
        // Only the two Kotlin sources are listed, with paths relative to the project; every file
        // in an ignored folder and the jar are absent.
        assertEquals(
            listOf("src/Main.kt", "src/Other.kt"),
            Json.parseToJsonElement(api("GET", "/allPaths")).jsonArray.map { it.jsonPrimitive.content }
        )
        // Test 3 left Other.kt as the open file.
        assertEquals("Other.kt", api("GET", "/filename"))
        assertEquals("kotlin", api("GET", "/language"))

        // In "val other = 1", offsets 4 to 9 cover "other", so inserting "value" over the
        // selection gives "val value = 1".
        StandInIde.command("select 4 9")
        assertEquals("OK", api("POST", "/insertCode", """{"code": "value"}"""))
        assertEquals("val value = 1\n", FileEditorManager.getInstance(StandInIde.project).selectedTextEditor!!.document.text)

        // A round trip through the clipboard: what /copy puts there, /paste gives back.
        api("POST", "/copy", """{"code": "copied code"}""")
        assertEquals("copied code", api("GET", "/paste"))

        api("POST", "/newFileWithCode", """{"code": "val saved = 1"}""")
        // Exactly one file must exist under src/main/resources/saved_code, holding the posted
        // code.
        assertEquals(listOf("val saved = 1"), File(project, "src/main/resources/saved_code").listFiles()!!.map { it.readText() })
    }

    @Test
    @Order(5)
    fun `loading the plugin and Restart IDE ask to restart, Yes restarts, No closes, another plugin nothing`() {
        // The count before this test, since test 1 and the start may not leave it at zero.
        val restarts = ApplicationImpl.restartCount
        // Loading this plugin shows a notification with Yes and No. No only expires it, so the
        // restart count stays as it was.
        StandInIde.command("load")
        val notification = Notifications.Bus.shown.last()
        assertEquals("Restart IDE Required", notification.title)
        assertEquals(listOf("Yes", "No"), notification.actions.map { it.templateText })
        StandInIde.command("click No")
        assertTrue(notification.isExpired)
        assertEquals(restarts, ApplicationImpl.restartCount)

        // The action shows the same question; Yes restarts once and expires it.
        StandInIde.command("action FenroVel.RestartIDE")
        StandInIde.command("click Yes")
        assertEquals(restarts + 1, ApplicationImpl.restartCount)
        assertTrue(Notifications.Bus.shown.last().isExpired)

        val count = Notifications.Bus.shown.size
        // A load event for a plugin with another id must add no notification. The invokeAndWait
        // lets anything queued on the event thread run before counting.
        ApplicationManager.getApplication().messageBus.syncPublisher(DynamicPluginListener.TOPIC)
            .pluginLoaded(IdeaPluginDescriptor { PluginId.getId("com.other.Plugin") })
        SwingUtilities.invokeAndWait {}
        assertEquals(count, Notifications.Bus.shown.size)
    }

    @Test
    @Order(6)
    fun `unloading the plugin frees the chat UI port and shuts the plugin down`() {
        assertTrue(chatUiUp())

        // Unloading must stop the chat UI server, freeing its port, and clear the server process.
        StandInIde.command("unload")

        waitFor("port 54112 free", 10) { true.takeIf { !chatUiUp() } }
        assertNull(ServerConnection.serverProcess)
    }

    @Test
    @Order(7)
    fun `editing globalState json re-initializes the plugin once a second at most`() {
        // Each re-initialization is expected to move the local API to the next port, so port + 1
        // marks exactly one restart.
        val port = ServerConnection.jetBrainsPort
        StandInIde.command("open ${System.getProperty("user.home")}/.fenrovel/globalState.json")
        // Two edits in quick succession; a second restart would show as port + 2 after the
        // 3-second pause.
        StandInIde.command("type 0 x")
        StandInIde.command("type 0 y")

        waitFor("the chat UI restarted") { true.takeIf { JBCefBrowser.loadedUrls.last().endsWith("/${port + 1}") } }
        Thread.sleep(3000)
        assertEquals(port + 1, ServerConnection.jetBrainsPort)
        assertTrue(chatUiUp())
    }

    @Test
    @Order(8)
    fun `a project opened later gets its own window and settings listener, and the API and actions follow the focused one`() {
        // A second project opened after the plugin is running must get its own tool window, seen
        // as one more loaded URL.
        val second = Files.createTempDirectory("fenrovel-second").toFile()
        File(second, "notes.md").writeText("# notas\n")
        StandInIde.openProject(second.path)
        StandInIde.openFile("notes.md")
        val urls = JBCefBrowser.loadedUrls.size
        StandInIde.createToolWindows()
        waitFor("the second project's chat UI") { true.takeIf { JBCefBrowser.loadedUrls.size > urls } }
        assertEquals("notes.md", api("GET", "/filename"))

        // Switching back to the first project must make /filename and the Explain action follow
        // it.
        StandInIde.openProject(project.path)
        StandInIde.command("open src/Main.kt")
        assertEquals("Main.kt", api("GET", "/filename"))
        JBCefBrowser.executedScripts.clear()
        StandInIde.command("action FenroVel.Explain")
        assertEquals("main", waitFor("explain") { messages("explain").firstOrNull() }["fileName"]!!.jsonPrimitive.content)

        StandInIde.openProject(second.path)
        val port = ServerConnection.jetBrainsPort
        // Editing secret.json while the second project is focused must also re-initialize, which
        // shows that project has its own settings listener.
        StandInIde.command("open ${System.getProperty("user.home")}/.fenrovel/secret.json")
        StandInIde.command("type 0 x")
        waitFor("the plugin re-initialized") { true.takeIf { JBCefBrowser.loadedUrls.last().endsWith("/${port + 1}") } }
    }

    @Test
    @Order(9)
    fun `the tool window shows an error panel where the browser cannot be set up`() {
        // With JCEF disabled the browser cannot be created. The property is cleared in finally so
        // the later tests run with it unset.
        System.setProperty("ide.browser.jcef.enabled", "false")
        try {
            // A fresh tool window, so the error panel is not mixed with the content of the real
            // one.
            val toolWindow = ToolWindowImpl("FenroVel", StandInIde.project)
            SwingUtilities.invokeAndWait { FenroVelToolWindow().createToolWindowContent(StandInIde.project, toolWindow) }

            waitFor("the error panel", 30) {
                toolWindow.contentManager.contents.firstOrNull()?.let { ContentManager.summary(it.component) }
                    ?.takeIf { it.contains("Error al inicializar la interfaz: JCEF is not supported") }
            }
        } finally {
            System.clearProperty("ide.browser.jcef.enabled")
        }
    }

    @Test
    @Order(10)
    fun `closing the IDE shuts the plugin down and its settings listeners with it`() {
        // After exit the chat UI must be down and the settings listeners gone.
        assertFalse(StandInIde.command("exit"))

        assertFalse(chatUiUp())
        val port = ServerConnection.jetBrainsPort
        // Waiting more than a second first, so the edit below is not held back by the
        // once-a-second limit from earlier edits; the port must still be unchanged 3 seconds
        // later.
        Thread.sleep(1100)
        StandInIde.command("type 0 z")
        Thread.sleep(3000)
        assertEquals(port, ServerConnection.jetBrainsPort)
    }

    @Test
    @Order(11)
    fun `a chat UI that never answers is given up after three tries, and no try's process is left`() {
        val chatUi = Files.createTempDirectory("fenrovel-chat-ui").toFile()
        // A server that prints the ready line but answers 503 to every request, so each start
        // looks ready while the chat UI never answers.
        File(chatUi, "standalone/server.js").apply { parentFile.mkdirs() }.writeText(
            "require('http').createServer((q, r) => { r.writeHead(503); r.end() }).listen(54112, () => console.log('Ready in 1ms'))\n"
        )

        // initProjects must give up with IllegalStateException within 200 seconds, and port 54112
        // must then be free, so no started process is left listening.
        assertTimeoutPreemptively(Duration.ofSeconds(200)) {
            assertFailsWith<IllegalStateException> { runBlocking { ServerConnection.initProjects(chatUi.path) } }
        }
        waitFor("port 54112 free", 10) { true.takeIf { !chatUiUp() } }
    }
}
