package com.jalrovik.icab.shared.data.storage

import com.jalrovik.icab.shared.data.model.ClientUser

/** Client authentication state machine. */
sealed class SessionState {
    /** Reading persisted state on startup. */
    data object Loading : SessionState()
    /** Valid JWT with a cached [user] profile. */
    data class Authenticated(val token: String, val user: ClientUser) : SessionState()
    /** No valid session. */
    data object Unauthenticated : SessionState()
}
