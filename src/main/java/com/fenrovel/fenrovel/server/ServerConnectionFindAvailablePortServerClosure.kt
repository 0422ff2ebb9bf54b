/*
 * Sets up a Ktor application so request and response bodies go through kotlinx JSON, then hands
 * route registration to ApiRoutes.
 */
package com.fenrovel.fenrovel.server

import com.fenrovel.fenrovel.routes.ApiRoutes
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json

// Module for the embedded server: JSON content negotiation plus the API routes.
internal object ServerConnectionFindAvailablePortServerClosure : (Application) -> Unit {
    override fun invoke(application: Application) {
        application.install(ContentNegotiation) {
            json(Json {
                prettyPrint = true
                // Lenient parsing accepts input that strict JSON rejects, such as unquoted keys or
                // values.
                isLenient = true
            })
        }

        application.routing {
            // `this` is the Routing receiver, so ApiRoutes adds its routes to this application's
            // routing tree.
            ApiRoutes.configureRoutes(this)
        }
    }
}
