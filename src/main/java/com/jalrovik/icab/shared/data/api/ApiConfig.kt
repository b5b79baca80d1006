package com.jalrovik.icab.shared.data.api

/**
 * Configuration de l'URL de base de l'API.
 */
object ApiConfig {
    /**
     * URL de base par défaut. Sur JVM desktop, surchargeable via la variable
     * d'environnement ICAB_API_URL (PLATFORM_DEFAULT_BASE_URL), sinon au runtime
     * via overrideBaseUrl.
     */
    var baseUrl: String = PLATFORM_DEFAULT_BASE_URL
        private set

    fun overrideBaseUrl(url: String) {
        baseUrl = url.trimEnd('/')
    }

    /**
     * Préfixe API configurable.
     *
     * Défaut = `/api/client`.
     */
    var apiPrefix: String = "/api/client"
        private set

    fun overridePrefix(prefix: String) {
        // Always exactly one leading slash and no trailing one: "api/v2/" becomes "/api/v2".
        apiPrefix = "/${prefix.trim('/')}"
    }

    fun apiUrl(path: String): String {
        // A path without a leading slash still joins cleanly: "rides" gives
        // "<baseUrl>/api/client/rides".
        val cleanPath = if (path.startsWith("/")) path else "/$path"
        return "$baseUrl$apiPrefix$cleanPath"
    }

    val isProduction: Boolean
        get() = !isDevelopment

    /**
     * Any base URL that doesn't contain the default host counts as development, including
     * overrides.
     */
    val isDevelopment: Boolean
        get() = !baseUrl.contains("rides.example", ignoreCase = true)
}
