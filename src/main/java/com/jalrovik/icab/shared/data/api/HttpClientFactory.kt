package com.jalrovik.icab.shared.data.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Shared JSON config.
 */
val SharedJson: Json = Json {
    // Unknown response fields are skipped instead of failing decoding, so fields added by the
    // server don't break parsing.
    ignoreUnknownKeys = true
    isLenient = true
    // Default-valued properties are still sent, while explicitNulls = false drops null ones and
    // lets absent nullable fields decode as null.
    encodeDefaults = true
    explicitNulls = false
}

/**
 * Build the platform Ktor client preloaded with the shared plugin
 * set plus a bearer-auth interceptor that pulls the current access
 * token via [tokenProvider] on every request.
 *
 * Timeouts: 30 s request / 15 s connect / 30 s socket.
 */
fun createApiHttpClient(
    tokenProvider: suspend () -> String?,
    platformKey: String? = null,
): HttpClient = platformHttpClient {
    // Both clients use SharedJson, so bodies follow the same encoding rules everywhere.
    install(ContentNegotiation) { json(SharedJson) }
    install(Logging) {
        level = LogLevel.HEADERS
        // Keep the bearer token out of the logs.
        sanitizeHeader { header -> header == HttpHeaders.Authorization }
    }
    install(HttpTimeout) {
        requestTimeoutMillis = 30_000
        connectTimeoutMillis = 15_000
        socketTimeoutMillis = 30_000
    }
    // A null or blank key adds no X-Client-Platform header at all, so requests never carry an
    // empty value.
    if (!platformKey.isNullOrBlank()) {
        defaultRequest {
            header("X-Client-Platform", platformKey)
        }
    }
    installBearerAuth(tokenProvider)
}

/**
 * Client for calls hitting **external** services — no bearer-auth
 * interceptor.
 *
 * `requestTimeoutMillis` is unbounded on this client, so
 * `connectTimeoutMillis` (15 s) and `socketTimeoutMillis` (per-chunk
 * idle budget, 300 s) govern liveness instead: a stalled connection
 * still surfaces, but a slow-but-progressing response doesn't get
 * cut off mid-stream.
 */
fun createExternalHttpClient(): HttpClient = platformHttpClient {
    install(ContentNegotiation) { json(SharedJson) }
    install(Logging) { level = LogLevel.HEADERS }
    install(HttpTimeout) {
        requestTimeoutMillis = Long.MAX_VALUE
        connectTimeoutMillis = 15_000
        socketTimeoutMillis  = 300_000
    }
}
