/*
 * Starts pairing a new staff device: the base PairingInitiator drives the repository's start, poll
 * and exchange calls, and start begins it with the staff identifier.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import com.jalrovik.icab.shared.presentation.auth.PairingInitiator

/** Staff pairing of a new device, started from the staff identifier. */
class StaffPairingInitiatorViewModel(repo: StaffAuthRepository) :
    PairingInitiator(repo::startPairing, repo::pollPairing, repo::exchangePairing) {

    fun start(identifiant: String) = begin(identifiant)
}
