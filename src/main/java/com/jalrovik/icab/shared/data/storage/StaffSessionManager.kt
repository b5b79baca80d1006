package com.jalrovik.icab.shared.data.storage

import com.jalrovik.icab.shared.data.api.BearerTokenCache
import com.jalrovik.icab.shared.data.api.SessionInvalidationBus
import com.jalrovik.icab.shared.data.api.SharedJson
import com.jalrovik.icab.shared.data.model.StaffUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages the staff JWT token in [SecureStorage], keeping the
 * REST module's [com.jalrovik.icab.shared.data.api.BearerTokenCache] in sync.
 *
 * Usage:
 *  - On staff login success: [login] — persists token + profile and updates the cache.
 *  - On construction:        the persisted session is restored into [state].
 *  - On profile fetch:       [updateUser] to refresh the cached profile.
 *  - On logout:              [logout] — clears storage and the cache.
 */
class StaffSessionManager(private val storage: SecureStorage) {

    private companion object {
        const val KEY_JWT = "staff_jwt_token"
        const val KEY_USER_JSON = "staff_user_json"
        const val KEY_USER_ID = "staff_user_id"
    }

    /**
     * bootstrap() replaces Loading before the constructor returns, so callers only read
     * Authenticated or Unauthenticated.
     */
    private val _state = MutableStateFlow<StaffSessionState>(StaffSessionState.Loading)

    /** Live session state. */
    val state: StateFlow<StaffSessionState> = _state.asStateFlow()

    init {
        bootstrap()

        // Session invalidation logs out only an authenticated session.
        // Wired after bootstrap so logout() works.
        SessionInvalidationBus.setHandler {
            // Repeated invalidations do nothing once the session is already cleared.
            if (_state.value is StaffSessionState.Authenticated) logout()
        }
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private fun bootstrap() {
        val token = storage.getString(KEY_JWT)
        val userJson = storage.getString(KEY_USER_JSON)
        // Both keys are required; a token without a profile, or a blank value, counts as no
        // session.
        if (token.isNullOrBlank() || userJson.isNullOrBlank()) {
            BearerTokenCache.update(null)
            _state.value = StaffSessionState.Unauthenticated
            return
        }
        val user: StaffUser? = runCatching {
            SharedJson.decodeFromString(StaffUser.serializer(), userJson)
        }.getOrNull()
        // A profile that fails to decode counts as logged out; the stored keys stay in place.
        if (user == null) {
            BearerTokenCache.update(null)
            _state.value = StaffSessionState.Unauthenticated
            return
        }
        BearerTokenCache.update(token)
        _state.value = StaffSessionState.Authenticated(token, user)
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** Call after a successful staff login response. */
    fun login(token: String, user: StaffUser) {
        val userJson = SharedJson.encodeToString(StaffUser.serializer(), user)
        // Storage and cache are written before the state changes, so observers of Authenticated
        // find the token already cached.
        storage.putString(KEY_JWT, token)
        storage.putString(KEY_USER_JSON, userJson)
        // Written and removed here, but never read by this class.
        storage.putString(KEY_USER_ID, user.id)
        BearerTokenCache.update(token)
        _state.value = StaffSessionState.Authenticated(token, user)
    }

    /** Call after a successful profile refresh to keep the cache up-to-date. */
    fun updateUser(user: StaffUser) {
        val current = _state.value
        // Only applies while logged in; the token is unchanged, so the cache is not touched.
        if (current is StaffSessionState.Authenticated) {
            storage.putString(KEY_USER_JSON, SharedJson.encodeToString(StaffUser.serializer(), user))
            _state.value = current.copy(user = user)
        }
    }

    /** Returns the current Bearer token, or null when not logged in. */
    fun currentToken(): String? = (_state.value as? StaffSessionState.Authenticated)?.token

    /** Returns the current staff user profile, or null when not logged in. */
    fun currentUser(): StaffUser? = (_state.value as? StaffSessionState.Authenticated)?.user

    /** Clears the session and propagates the unauthenticated state. */
    fun logout() {
        // Clearing the cache first stops requests carrying the token before observers see
        // Unauthenticated.
        BearerTokenCache.update(null)
        storage.remove(KEY_JWT)
        storage.remove(KEY_USER_JSON)
        storage.remove(KEY_USER_ID)
        _state.value = StaffSessionState.Unauthenticated
    }
}
