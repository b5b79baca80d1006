/*
 * Holds the client's login session: restored from storage when built, written back on login and
 * profile updates, and cleared on logout. The state flow, the stored keys and the shared
 * BearerTokenCache are changed together, so the cached token follows the state. The invalidation
 * bus is wired to logout as construction finishes.
 */
package com.jalrovik.icab.shared.data.storage

import com.jalrovik.icab.shared.data.api.BearerTokenCache
import com.jalrovik.icab.shared.data.api.SessionInvalidationBus
import com.jalrovik.icab.shared.data.api.SharedJson
import com.jalrovik.icab.shared.data.model.ClientUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The client's twin of [StaffSessionManager]: keeps the JWT and profile in [SecureStorage],
 * restores them when built, keeps [BearerTokenCache] in step and logs out when the server rejects
 * the session ([SessionInvalidationBus]). Also keeps the last OTP token.
 */
class SessionManager(private val storage: SecureStorage) {

    private companion object {
        const val KEY_JWT = "client_jwt_token"
        const val KEY_USER_JSON = "client_user_json"
        const val KEY_OTP_TOKEN = "client_otp_token"
    }

    /**
     * Starts as Loading, but init replaces it before the constructor returns.
     */
    private val _state = MutableStateFlow<SessionState>(SessionState.Loading)

    /** Live session state. */
    val state: StateFlow<SessionState> = _state.asStateFlow()

    init {
        val token = storage.getString(KEY_JWT)
        // A profile that fails to decode becomes null rather than throwing.
        val user = storage.getString(KEY_USER_JSON)?.let { json ->
            runCatching { SharedJson.decodeFromString(ClientUser.serializer(), json) }.getOrNull()
        }
        // A token without a readable profile counts as no session.
        if (token.isNullOrBlank() || user == null) {
            BearerTokenCache.update(null)
            _state.value = SessionState.Unauthenticated
        } else {
            BearerTokenCache.update(token)
            _state.value = SessionState.Authenticated(token, user)
        }
        // Only an authenticated session is logged out, so repeated rejections clear it once.
        SessionInvalidationBus.setHandler {
            if (_state.value is SessionState.Authenticated) logout()
        }
    }

    /** Call after a successful login (or pairing exchange). */
    fun login(jwt: String, user: ClientUser) {
        // Storage is written before the cache and state, so anything reacting to Authenticated
        // finds the token already stored and cached.
        storage.putString(KEY_JWT, jwt)
        storage.putString(KEY_USER_JSON, SharedJson.encodeToString(ClientUser.serializer(), user))
        BearerTokenCache.update(jwt)
        _state.value = SessionState.Authenticated(jwt, user)
    }

    /** Keeps the cached profile up to date while logged in. */
    fun updateUser(user: ClientUser) {
        val current = _state.value
        // Ignored when not logged in, so a profile reply arriving after logout does not restore a
        // cleared session.
        if (current is SessionState.Authenticated) {
            storage.putString(KEY_USER_JSON, SharedJson.encodeToString(ClientUser.serializer(), user))
            _state.value = current.copy(user = user)
        }
    }

    /** Returns the current Bearer token, or null when not logged in. */
    fun currentToken(): String? = (_state.value as? SessionState.Authenticated)?.token

    /** Keeps the token of the last verified OTP. */
    fun storeOtpToken(token: String) = storage.putString(KEY_OTP_TOKEN, token)

    /** Clears the session and propagates the unauthenticated state. */
    fun logout() {
        // The OTP token is not removed here; only the JWT and profile are.
        BearerTokenCache.update(null)
        storage.remove(KEY_JWT)
        storage.remove(KEY_USER_JSON)
        _state.value = SessionState.Unauthenticated
    }
}
