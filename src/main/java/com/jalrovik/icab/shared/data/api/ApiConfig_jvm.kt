/*
 * Takes the JVM default base URL from ICAB_API_URL, otherwise a fixed host.
 */
package com.jalrovik.icab.shared.data.api

internal val PLATFORM_DEFAULT_BASE_URL: String =
    System.getenv("ICAB_API_URL") ?: "https://rides.example"
