/*
 * Lets a signed-in staff device answer a new device's pairing request: the base PairingListener
 * gets a check that the staff session is Authenticated, the pending-request read and the reject
 * call, and approve sends act's argument with the chosen number.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.data.storage.StaffSessionState
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import com.jalrovik.icab.shared.presentation.auth.PairingListener

/** The signed-in staff device approves (with the number shown) or rejects a new device. */
class StaffPairingListenerViewModel(private val repo: StaffAuthRepository, session: StaffSessionManager) :
    PairingListener(
        { session.state.value is StaffSessionState.Authenticated },
        repo::getPendingPairing,
        repo::rejectPairing,
    ) {

    fun approve(selectedNumber: Int?) = act { repo.approvePairing(it, selectedNumber) }
}
