/*
 * Serves the local HTTP API the chat interface calls, as Ktor routes that each delegate to one
 * shared ApiRoutesHandler and one shared ContextUtils. initialize must run first: it builds the
 * SettingsUpdater for the given port and starts HomeFenroVel with that port. Every route except
 * the JSON GETs goes through answer. answer turns an IllegalArgumentException into a 400 response.
 * For routes that change a stored setting, answer then pushes the current provider's settings, and
 * finally picks the response from the type of the handler's result.
 */
package com.fenrovel.fenrovel.routes

import com.fenrovel.fenrovel.server.ServerConnection
import com.fenrovel.fenrovel.utils.SettingsUpdater
import com.google.gson.Gson
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import unnamed.ContextUtils

/**
 * API local que llama la interfaz del chat: una ruta por cada handler público de ApiRoutesHandler
 */
object ApiRoutes {
    private val logger: Logger = LoggerFactory.getLogger(ApiRoutes::class.java)
    /**
     * The same handler and ContextUtils serve every route and every request, so any state they
     * keep is shared by all callers.
     */
    private val handler = ApiRoutesHandler()
    private val contextUtils = ContextUtils()
    /**
     * Stays null until initialize runs, and answer calls it through ?., so requests served before
     * that skip the settings push without error.
     */
    private var settingsUpdater: SettingsUpdater? = null

    /**
     * Each call replaces the SettingsUpdater with one bound to the new port, so later pushes go
     * there.
     */
    suspend fun initialize(port: String, connection: ServerConnection) {
        logger.info("ApiRoutes inicializado en el puerto $port (${connection.localUrl})")
        settingsUpdater = SettingsUpdater(port)
        HomeFenroVel(port).initialize(emptyMap())
    }

    fun configureRoutes(route: Route) {
        route.apply {
            get("/provider") { call.answer { handler.handleGetProvider() } }
            get("/language") { call.answer { handler.handleGetLanguage() } }
            get("/filename") { call.answer { handler.handleGetFilename() } }
            get("/allPaths") { call.answerJson { handler.handleGetAllPaths() } }
            get("/ideLanguage") { call.answerJson { handler.handleGetIdeLanguage() } }
            get("/isAnonymous") { call.answer { handler.handleIsAnonymous(contextUtils) } }
            get("/connectedProviders") { call.answerJson { handler.handleConnectedProviders(contextUtils) } }
            get("/version") { call.answer { handler.handleVersion() } }
            get("/userId") { call.answer { handler.handleUserId(contextUtils) } }
            get("/autoSelect") { call.answer { handler.handleAutoSelect(contextUtils) } }
            get("/paste") { call.answer { handler.handlePaste() } }

            post("/userId") { call.answer(storesSetting = true) { handler.handlePostUserId(call.body(), contextUtils) } }
            post("/autoSelect") {
                call.answer(storesSetting = true) {
                    // String?.toBoolean() is true only for "true" in any letter case, so
                    // {"enabled":"TRUE"} enables and {} or {"enabled":"yes"} disables.
                    handler.handleAutoSelectPost(contextUtils, call.body()["enabled"].toBoolean())
                }
            }
            // Unlike required, an absent field reaches the handler as null instead of producing a
            // 400.
            post("/copy") { call.answer { handler.handleCopy(call.body()["code"]) } }
            post("/insertCode") { call.answer { handler.handleInsertCode(call.body()["code"]) } }
            post("/openUrl") { call.answer { handler.handleOpenUrl(call.body()["url"]) } }
            post("/newFileWithCode") { call.answer { handler.handleNewFileWithCode(call.body()) } }
            post("/secrets") { call.answer(storesSetting = true) { handler.handlePostSecrets(call.body(), contextUtils) } }
            post("/globalState") { call.answer(storesSetting = true) { handler.handleGlobalState(call.body(), contextUtils) } }
            post("/config") {
                call.answer(storesSetting = true) {
                    val body = call.body()
                    // A body without "value" makes required throw, and answer replies 400 with the
                    // text "Se requiere el parámetro 'value'".
                    handler.handleConfig(body.required("key"), body.required("value"))
                }
            }
            post("/apiKey") {
                // The provider is read from ContextUtils on each request, not at route setup.
                call.answer(storesSetting = true) { handler.handleApiKey(call.body(), contextUtils.getProvider()) }
            }
            // Configuraciones del proveedor actual
            mapOf(
                "/orgId" to handler::handleOrgId,
                "/customLink" to handler::handleCustomLink,
                "/temperature" to handler::handleSetTemperature,
                "/maxTokens" to handler::handleSetMaxTokens,
                "/windowMemory" to handler::handleSetWindowMemory,
                "/region" to handler::handleSetRegion,
                "/accessKeyId" to handler::handleSetAccessKeyId,
                "/secretAccessKey" to handler::handleSetSecretAccessKey
            ).forEach { (path, handle) ->
                post(path) { call.answer(storesSetting = true) { handle(call.body(), contextUtils, contextUtils.getProvider()) } }
            }
            post("/googleOauth") {
                call.answer(storesSetting = true) { handler.handleGoogleOauth(call.body().required("value"), contextUtils) }
            }
            post("/vicunaSession") { call.answer(storesSetting = true) { handler.handleVicunaSession(call.body(), contextUtils) } }
            post("/model") {
                call.answer(storesSetting = true) {
                    val body = call.body()
                    // model and provider are mandatory, while a missing fromMarketplace counts as
                    // false.
                    handler.handleModel(body.required("model"), body["fromMarketplace"].toBoolean(), body.required("provider"), contextUtils)
                }
            }

            delete("/secrets/{id}") {
                // Ktor matches this route only when the {id} segment is present, so the parameter
                // is set whenever this block runs.
                call.answer(storesSetting = true) { handler.handleDeleteSecret(call.parameters["id"]!!, contextUtils) }
            }
            delete("/globalState/{id}") {
                call.answer(storesSetting = true) { handler.handleDeleteGlobalState(call.parameters["id"]!!, contextUtils) }
            }
        }
    }

    /**
     * The IllegalArgumentException thrown here is what answer maps to a 400 response carrying this
     * message.
     */
    private fun Map<String, String>.required(name: String): String =
        this[name] ?: throw IllegalArgumentException("Se requiere el parámetro '$name'")

    /**
     * Ktor receives a body only once per call unless the DoubleReceive plugin is installed, so
     * routes needing several fields keep the map in a local.
     */
    private suspend fun ApplicationCall.body(): Map<String, String> = receive()

    // Tras una ruta que cambia una configuración guardada, se envían las del proveedor actual al servidor del chat
    private suspend fun ApplicationCall.answer(storesSetting: Boolean = false, block: suspend () -> Any) {
        // Only IllegalArgumentException becomes a 400 here; any other exception propagates out of
        // answer before any settings push.
        val result = try {
            block()
        } catch (e: IllegalArgumentException) {
            logger.warn("Solicitud no válida: ${e.message}")
            // The early return skips the settings push, so a rejected request never sends
            // settings.
            return respondText(e.message ?: "Solicitud no válida", status = HttpStatusCode.BadRequest)
        }
        // The push runs after the handler, so it sends the settings as stored after the change; a
        // failed push is only logged and the client still gets the handler's result.
        if (storesSetting) {
            try {
                settingsUpdater?.updateSettingsInServer(contextUtils.getProvider())
            } catch (e: Exception) {
                logger.error("Error al actualizar las configuraciones en el servidor", e)
            }
        }
        // HttpStatusCode is sent as given, Unit as an empty 200, a Map as Gson JSON, anything else
        // as its toString text; a handler returning true answers "true".
        when (result) {
            is HttpStatusCode -> respond(result)
            is Unit -> respond(HttpStatusCode.OK)
            is Map<*, *> -> respondText(Gson().toJson(result), ContentType.Application.Json)
            else -> respondText(result.toString())
        }
    }

    /**
     * The block must already return JSON text, which is sent unchanged; its exceptions,
     * IllegalArgumentException included, are not turned into 400 here.
     */
    private suspend fun ApplicationCall.answerJson(block: suspend () -> String) {
        respondText(block(), ContentType.Application.Json)
    }
}
