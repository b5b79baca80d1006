package com.jalrovik.icab.shared.data.api

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.http.HttpHeaders

/**
 * Installe l'authentification Bearer sur un client Ktor : chaque requête reçoit
 * un header `Authorization: Bearer <token>` quand `BearerTokenCache` contient un
 * jeton. `tokenProvider` n'est pas consulté ; le jeton vient uniquement du cache.
 */
fun HttpClientConfig<*>.installBearerAuth(tokenProvider: suspend () -> String?) {
    defaultRequest {
        // Read per request inside defaultRequest, so each call sends the current token; with none
        // cached, no Authorization header is added.
        BearerTokenCache.snapshot()?.let { token ->
            headers { header(HttpHeaders.Authorization, "Bearer $token") }
        }
    }
}
