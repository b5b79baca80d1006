package com.jalrovik.icab.shared.presentation.auth

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.PendingPairingResponse
import com.jalrovik.icab.shared.data.model.StartPairingResponse
import com.jalrovik.icab.shared.presentation.BaseUiState

/** The new device's side: its pairing (number, QR token), the last polled status, and the login. */
data class PairingInitiatorUiState(
    val pairing: StartPairingResponse? = null,
    val status: String? = null,
    val loggedIn: Boolean = false,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState

/** The signed-in device's side: the pending request, and the status of the last approve/reject. */
data class PairingListenerUiState(
    val pending: PendingPairingResponse? = null,
    val lastAction: String? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
