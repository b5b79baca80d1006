/*
 * Client variant of PairingInitiator, wiring in AuthRepository's pairing calls; start passes the
 * telephone as the identifier.
 */
package com.jalrovik.icab.shared.presentation.auth

import com.jalrovik.icab.shared.domain.repository.AuthRepository

/** Client pairing of a new device, started from its telephone. */
class PairingInitiatorViewModel(repo: AuthRepository) :
    PairingInitiator(repo::startPairing, repo::pollPairing, repo::exchangePairing) {

    fun start(telephone: String) = begin(telephone)
}
