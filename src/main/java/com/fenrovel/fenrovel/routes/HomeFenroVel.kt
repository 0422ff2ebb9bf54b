/*
 * Fetches a provider name from a local HTTP endpoint on the given port, retrying on failure, then
 * lowercases it, strips spaces and logs it with the search parameters. initialize runs the retry
 * loop around fetchProvider, which turns non-200 statuses and HTML bodies into exceptions so each
 * counts as a failed attempt. The long-lived client field is separate and only exposed through
 * getClient.
 */
package com.fenrovel.fenrovel.routes

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.delay
import java.util.Locale

class HomeFenroVel(private val jetBrainsPort: String) {
private val client = HttpClient()
    suspend fun initialize(searchParams: Map<String, String>) {
        var provider: String? = null
        var attempts = 0
        val maxAttempts = 10

        // attempts grows only on failure, so the loop ends on the first success or after ten
        // failures.
        while (provider == null && attempts < maxAttempts) {
            try {
                provider = fetchProvider()
                println("Provider fetched successfully: $provider")
            } catch (error: Exception) {
                println("Error fetching provider: ${error.message}")
                attempts++
                if (attempts < maxAttempts) {
                    // Linear backoff, capped at 30 seconds
                    val delayTime = (2000L * (attempts + 1)).coerceAtMost(30000L)
                    println("Retrying in ${delayTime / 1000} seconds... (Attempt $attempts of $maxAttempts)")
                    delay(delayTime)
                }
            }
        }

        if (provider == null) {
            println("Failed to fetch provider after $maxAttempts attempts")
            return
        }

        // For example "My Provider" becomes "myprovider".
        val cleanedProvider = provider.lowercase(Locale.getDefault())
            .replace(" ", "")

        println("Cleaned Provider: $cleanedProvider")
        println("Search Params: $searchParams")
    }

    private suspend fun fetchProvider(): String {
        println("Puerto de JetBrains en HomeFenroVel: $jetBrainsPort")
        val providerEndpoint = "http://localhost:$jetBrainsPort/provider"

        println("Realizando GET a $providerEndpoint en HomeFenroVel")
        // A short-lived client is used for this single request and closed afterwards
        HttpClient().use { requestClient ->
            try {
                val response: HttpResponse = requestClient.get(providerEndpoint)
                val rawBody = response.bodyAsText()

                // Any status other than 200, including other 2xx codes, is treated as a failure.
                if (response.status.value != 200) {
                    throw Exception("Respuesta no exitosa: ${response.status}")
                }

                if (rawBody.startsWith("<!DOCTYPE html>")) {
                    throw Exception("La respuesta es HTML, no el proveedor esperado")
                }

                return rawBody.trim()
            } catch (error: Exception) {
                println("Error durante la inicialización de HomeFenroVel: ${error.message}")
                // Rethrowing lets initialize count the failure and retry.
                throw error
            }
        }
    }

    /**
     * Returns the instance-wide client, not the per-request client that fetchProvider opens and
     * closes.
     */
    fun getClient(): HttpClient {
        return this.client
    }
}
