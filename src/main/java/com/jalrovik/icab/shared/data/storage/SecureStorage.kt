/*
 * Persists strings in a java.util.prefs node; missing keys read as null, and each write or removal
 * is flushed before returning.
 */
package com.jalrovik.icab.shared.data.storage

import java.util.prefs.Preferences

/** Key/value storage kept across launches, in the user's `java.util.prefs` node of the module. */
class SecureStorage {
    /**
     * One node is shared by every caller, so key names must not collide.
     */
    private val prefs: Preferences = Preferences.userRoot().node("com/jalrovik/icab/shared")

    fun getString(key: String): String? = prefs.get(key, null)

    fun putString(key: String, value: String) {
        prefs.put(key, value)
        prefs.flush()
    }

    fun remove(key: String) {
        prefs.remove(key)
        prefs.flush()
    }
}
