/*
 * Client variant of PairingListener; authentication is read from the session's current state at
 * each refresh.
 */
package com.jalrovik.icab.shared.presentation.auth

import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository

/** The signed-in client approves (with the number shown, or the QR token) or rejects a new device. */
class PairingListenerViewModel(private val repo: AuthRepository, session: SessionManager) :
    PairingListener({ session.state.value is SessionState.Authenticated }, repo::getPendingPairing, repo::rejectPairing) {

    // Either selectedNumber or qrToken may be null; both go to the repository as given.
    fun approve(selectedNumber: Int?, qrToken: String?) = act { repo.approvePairing(it, selectedNumber, qrToken) }
}
