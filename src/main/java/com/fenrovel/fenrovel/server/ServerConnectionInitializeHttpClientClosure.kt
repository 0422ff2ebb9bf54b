package com.fenrovel.fenrovel.server

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Configura el cliente HTTP del servidor.
 */
object ServerConnectionInitializeHttpClientClosure : (HttpClientConfig<CIOEngineConfig>) -> Unit {
    /**
     * Invoca la configuración del cliente HTTP con opciones específicas.
     *
     * @param httpClientConfig Configuración del cliente HTTP.
     */
    override fun invoke(httpClientConfig: HttpClientConfig<CIOEngineConfig>) {
        // isLenient lets incoming JSON use forms strict parsing rejects, such as unquoted strings.
        // prettyPrint only changes how outgoing bodies are formatted.
        httpClientConfig.install(ContentNegotiation) {
            json(
                json =
                    Json {
                        prettyPrint = true
                        isLenient = true
                    },
            )
        }
    }
}
