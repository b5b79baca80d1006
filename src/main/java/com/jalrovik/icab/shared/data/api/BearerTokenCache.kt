package com.jalrovik.icab.shared.data.api

/**
 * Dernier jeton Bearer connu, ou `null` si aucun jeton n'a été fourni.
 * Cache en mémoire lu par `installBearerAuth` à chaque requête.
 */
object BearerTokenCache {
    /**
     * Volatile, so a token set on one thread is seen by all.
     */
    @Volatile
    private var current: String? = null

    fun snapshot(): String? = current
    fun update(token: String?) { current = token }
}
