/*
 * Gathers the provider's secrets, model settings, autocomplete options and the whole
 * globalState.json content, builds one JSON body and POSTs it to the Next server's api/settings
 * route under this JetBrains port. Secrets come from secret.json and settings from
 * globalState.json, both read through the SettingsUpdater's shared ContextUtils. A fresh HTTP
 * client is made and closed for each call, and a non-success status throws.
 */
package com.fenrovel.fenrovel.utils

import com.fenrovel.fenrovel.server.ServerConnection
import com.fenrovel.fenrovel.server.ServerConnectionInitializeHttpClientClosure
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * Actualiza las configuraciones en el servidor de JetBrains
 */
internal class SettingsUpdaterUpdateSettingsInServerClosure(
    private val provider: String,
    private val settingsUpdater: SettingsUpdater
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val contextUtils = settingsUpdater.contextUtils
        // Provider-specific keys are built from the provider name; for example, provider P gives
        // P_orgId and P_region.
        val secretKeys = listOf(
            "accessToken",
            "refreshToken",
            "judiniApiKey",
            "AZURE_LINK",
            "AZURE_API_KEY",
            "${this.provider}_orgId",
            "${this.provider}_customLink",
            "googleOauth",
            "vicunaSession",
            "${this.provider}_region",
            "${this.provider}_accessKeyId",
            "${this.provider}_secretAccessKey",
            "${this.provider}_sessionToken"
        )

        // Missing keys stay as null, so the secrets map keeps every key, with JSON null where
        // nothing is stored.
        val secrets = secretKeys.map { key ->
            contextUtils.get(key, "secret.json")
        }

        // Obtener apiKey y configuraciones del modelo actual
        val apiKey = contextUtils.get("API_KEY_${this.provider}", "secret.json")
        // Values are the stored strings or null; put with a null String writes JSON null, not a
        // number.
        val config = buildJsonObject {
            put("maxTokens", contextUtils.get("${this@SettingsUpdaterUpdateSettingsInServerClosure.provider}_maxTokens", "globalState.json"))
            put("temperature", contextUtils.get("${this@SettingsUpdaterUpdateSettingsInServerClosure.provider}_temperature", "globalState.json"))
            put("windowMemory", contextUtils.get("${this@SettingsUpdaterUpdateSettingsInServerClosure.provider}_windowMemory", "globalState.json"))
        }

        // Obtener fenroVelUserId
        val fenroVelUserId = contextUtils.get("fenroVelUserId", "globalState.json")

        // Obtener configuración de autocomplete
        val autoComplete = buildJsonObject {
            put("enabled", contextUtils.get("autocompleteEnabled", "globalState.json"))
            // Only provider and model have defaults when unset; enabled, maxTokens and
            // suggestionDelay go out as null.
            put("provider", contextUtils.get("autocompleteProvider", "globalState.json") ?: "FenroVel Plus")
            put("model", contextUtils.get("autocompleteModel", "globalState.json") ?: "Plus")
            put("maxTokens", contextUtils.get("autocompleteMaxTokens", "globalState.json"))
            put("suggestionDelay", contextUtils.get("autocompleteSuggestionDelay", "globalState.json"))
        }

        val json = buildJsonObject {
            put("distinctId", fenroVelUserId)
            put("globalState", buildJsonObject {
                // Every stored globalState entry is copied first, so the config and autoComplete
                // keys put after it replace stored keys of the same names.
                contextUtils.getAll("globalState.json").forEach { (key, value) ->
                    put(key, Json.encodeToJsonElement(value))
                }
                // Agregar el objeto config del modelo actual
                put("config", Json.encodeToJsonElement(config))
                // Agregar la propiedad autoComplete
                put("autoComplete", autoComplete)
            })
            put("config", buildJsonObject {
                // Under top-level config, apiKey holds the provider name, while the key read from
                // API_KEY_<provider> goes in the top-level apiKey field.
                put("apiKey", provider)
            })
            put("apiKey", apiKey)
            put("secrets", Json.encodeToJsonElement(secretKeys.zip(secrets).toMap()))
        }

        // A new client per call with JSON content negotiation installed; client.use closes it
        // after the request, even when it throws.
        val client = HttpClient(CIO, ServerConnectionInitializeHttpClientClosure)

        val baseUrl = "http://localhost:${ServerConnection.NEXT_SERVER_PORT}"
        // For example, with jetBrainsPort 8080 the body goes to path /8080/api/settings on
        // NEXT_SERVER_PORT.
        val endpoint = "$baseUrl/${settingsUpdater.jetBrainsPort}/api/settings"

        println("Intentando conectar a: $endpoint")

        client.use {
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(json.toString())
            }
            println("Respuesta recibida con status: ${response.status}")
            // Any non-2xx status throws, and the exception reaches the caller of
            // updateSettingsInServer.
            if (!response.status.isSuccess()) {
                throw Exception("Error en la respuesta del servidor: ${response.status}")
            }
            println("Configuraciones actualizadas exitosamente")
        }
    }
}
