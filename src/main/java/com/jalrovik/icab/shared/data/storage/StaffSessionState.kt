package com.jalrovik.icab.shared.data.storage

import com.jalrovik.icab.shared.data.model.StaffUser

/** Staff authentication state machine. */
sealed class StaffSessionState {
    /** Reading persisted state on startup. */
    data object Loading : StaffSessionState()
    /** Valid JWT with a cached [user] profile. */
    data class Authenticated(val token: String, val user: StaffUser) : StaffSessionState()
    /** No valid session. */
    data object Unauthenticated : StaffSessionState()
}
