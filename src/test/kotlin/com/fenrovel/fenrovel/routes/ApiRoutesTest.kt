/*
 * Tests the local API in process. Each test builds a ktor test application whose module is
 * ServerConnectionFindAvailablePortServerClosure and calls its routes through the test client,
 * with no network port. Results are checked both in the answers and in the secret.json and
 * globalState.json that ContextUtils reads. These files outlive a test, so tests delete what they
 * check first. The last test instead runs a real HTTP server on port 54112 to catch what
 * SettingsUpdater posts.
 */
package com.fenrovel.fenrovel.routes

import com.fenrovel.fenrovel.server.ServerConnectionFindAvailablePortServerClosure
import com.intellij.ide.BrowserUtil
import com.fenrovel.fenrovel.utils.SettingsUpdater
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.net.InetSocketAddress
import java.util.UUID
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import unnamed.ContextUtils

// The local API as the program serves it: the embedded server's module with ApiRoutes
class ApiRoutesTest {
    /**
     * Installs the program's module into a test application and runs the block against it; each
     * call builds a new application.
     */
    private fun routes(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { ServerConnectionFindAvailablePortServerClosure(this) }
        block()
    }

    /**
     * Posts a body with a JSON content type, as the routes receive it from the chat UI.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: String): HttpResponse =
        client.post(path) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    private suspend fun ApplicationTestBuilder.text(path: String) = client.get(path).bodyAsText()

    @Test
    fun `an API key stored for a provider shows that provider as connected`() = routes {
        // The key may be left over from another test or run, so it is deleted first and the
        // provider must read as not connected.
        client.delete("/secrets/API_KEY_Azure")
        assertFalse(Json.parseToJsonElement(text("/connectedProviders")).jsonObject["Azure"]!!.jsonPrimitive.boolean)

        // The key is stored in secret.json as API_KEY_ followed by the provider name, which is
        // what marks the provider as connected.
        post("/apiKey", """{"value": "azure-key", "provider": "Azure"}""")

        val providers = Json.parseToJsonElement(text("/connectedProviders")).jsonObject
        assertTrue(providers["Azure"]!!.jsonPrimitive.boolean)
        assertEquals("azure-key", ContextUtils().get("API_KEY_Azure", "secret.json"))
    }

    @Test
    fun `config switches to an allowed provider and refuses another with 400`() = routes {
        // The key FenroVel.apiKey selects the provider. A name outside the allowed list gets 400
        // with the name in the message and leaves the provider unchanged.
        assertEquals(HttpStatusCode.OK, post("/config", """{"key": "FenroVel.apiKey", "value": "Google"}""").status)
        assertEquals("Google", text("/provider"))

        val refused = post("/config", """{"key": "FenroVel.apiKey", "value": "Nobody"}""")

        assertEquals(HttpStatusCode.BadRequest, refused.status)
        assertEquals("Proveedor no válido: Nobody", refused.bodyAsText())
        assertEquals("Google", text("/provider"))
    }

    @Test
    fun `secrets are posted and deleted, and a post without value answers 400`() = routes {
        // A posted secret is stored under its own key; a body without value is refused with 400.
        assertEquals(HttpStatusCode.OK, post("/secrets", """{"key": "judiniApiKey", "value": "j-1"}""").status)
        assertEquals("j-1", ContextUtils().get("judiniApiKey", "secret.json"))

        client.delete("/secrets/judiniApiKey")
        assertEquals(null, ContextUtils().get("judiniApiKey", "secret.json"))

        assertEquals(HttpStatusCode.BadRequest, post("/secrets", """{"key": "judiniApiKey"}""").status)
    }

    @Test
    fun `a stored session is no longer anonymous and a chosen model is kept`() = routes {
        // With no vicunaSession stored the user is anonymous; storing any session turns
        // /isAnonymous to "false".
        client.delete("/secrets/vicunaSession")
        assertEquals("true", text("/isAnonymous"))

        post("/vicunaSession", """{"accessToken": "a", "refreshToken": "r", "expiresAt": "1"}""")
        assertEquals("false", text("/isAnonymous"))

        post("/model", """{"model": "gpt-4o", "fromMarketplace": "false", "provider": "openai"}""")
        assertEquals("gpt-4o", ContextUtils().get("model", "globalState.json"))
    }

    @Test
    fun `userId makes a UUID in place of an invalid one and keeps it`() = routes {
        // A value that is not a UUID is replaced by a generated one. The round trip through
        // UUID.fromString checks it is in canonical form, and a second read must give the same
        // one.
        post("/userId", """{"value": "not-a-uuid"}""")

        val userId = text("/userId")

        assertEquals(userId, UUID.fromString(userId).toString())
        assertEquals(userId, text("/userId"))
    }

    @Test
    fun `version and providers come from application conf, the default provider from the initial state`() = routes {
        // With currentProvider deleted, /provider falls back to the default from the initial
        // state; the connected providers come back in the order asserted.
        client.delete("/globalState/currentProvider")

        assertEquals("1.0.0", text("/version"))
        assertEquals("FenroVel Plus Beta", text("/provider"))
        assertEquals(
            listOf("FenroVel Plus Beta", "FenroVel Plus", "openai", "Azure", "Google", "Judini", "Vicuna", "AWS Bedrock"),
            Json.parseToJsonElement(text("/connectedProviders")).jsonObject.keys.toList()
        )
    }

    @Test
    fun `openUrl opens http and https only`() = routes {
        // Only http and https URLs are opened; a file URL gets the error text and never reaches
        // BrowserUtil.
        assertEquals("Error: URL no válida", post("/openUrl", """{"url": "file:///etc/passwd"}""").bodyAsText())
        assertEquals("URL abierta con éxito", post("/openUrl", """{"url": "https://fenrovel.example/docs"}""").bodyAsText())

        // Lets a browse queued on the event thread run before BrowserUtil.browsed is read.
        SwingUtilities.invokeAndWait {}
        assertEquals(listOf("https://fenrovel.example/docs"), BrowserUtil.browsed.takeLast(1))
        assertFalse(BrowserUtil.browsed.contains("file:///etc/passwd"))
    }

    @Test
    fun `SettingsUpdater posts the current provider's settings to the chat UI server of its port`() = runBlocking {
        val received = mutableMapOf<String, String>()
        // Listens on 54112, where SettingsUpdater posts. It records each request's path and body
        // and answers 200 with no body.
        val chatUi = HttpServer.create(InetSocketAddress(54112), 0).apply {
            createContext("/") { exchange ->
                received[exchange.requestURI.path] = exchange.requestBody.readBytes().decodeToString()
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
        try {
            ContextUtils().store("API_KEY_Vicuna", "vicuna-key", "secret.json")
            ContextUtils().update("Vicuna_temperature", "0.2", "globalState.json")

            // The port string given to SettingsUpdater becomes the path prefix, so settings go to
            // /4321/api/settings.
            SettingsUpdater("4321").updateSettingsInServer("Vicuna")

            // The settings carry the provider's key from API_KEY_Vicuna and the provider name as
            // config.apiKey. Vicuna_temperature comes back as temperature under
            // globalState.config, without the provider prefix.
            val settings = Json.parseToJsonElement(received.getValue("/4321/api/settings")).jsonObject
            assertEquals("vicuna-key", settings["apiKey"]!!.jsonPrimitive.content)
            assertEquals("Vicuna", settings["config"]!!.jsonObject["apiKey"]!!.jsonPrimitive.content)
            val state = settings["globalState"]!!.jsonObject
            assertEquals("0.2", state["config"]!!.jsonObject["temperature"]!!.jsonPrimitive.content)
        } finally {
            // Stopped in finally so port 54112 is free again even when an assert fails.
            chatUi.stop(0)
        }
    }
}
