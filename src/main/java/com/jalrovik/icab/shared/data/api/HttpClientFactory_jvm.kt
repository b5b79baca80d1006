package com.jalrovik.icab.shared.data.api

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO

/**
 * CIO engine for JVM.
 */
internal fun platformHttpClient(
    config: HttpClientConfig<*>.() -> Unit,
): HttpClient = HttpClient(CIO) { config() }
