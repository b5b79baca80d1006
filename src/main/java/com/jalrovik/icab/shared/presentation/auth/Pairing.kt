/*
 * Shares device pairing between apps by taking repository calls as function parameters.
 * PairingInitiator runs one coroutine that starts a pairing, polls it, and exchanges it once
 * approved; PairingListener fetches the signed-in device's pending request and approves or rejects
 * it, all through StateViewModel.call.
 */
package com.jalrovik.icab.shared.presentation.auth

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.PendingPairingResponse
import com.jalrovik.icab.shared.data.model.PollPairingResponse
import com.jalrovik.icab.shared.data.model.StartPairingResponse
import com.jalrovik.icab.shared.presentation.StateViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The new device's pairing, for the client and the staff apps: the started pairing is shown, then
 * polled every 2 s while pending; approved, it is exchanged for a session; any other status ends it.
 */
abstract class PairingInitiator(
    private val startPairing: suspend (String) -> ApiResult<StartPairingResponse>,
    private val pollPairing: suspend (String) -> ApiResult<PollPairingResponse>,
    private val exchangePairing: suspend (String) -> ApiResult<*>,
) : StateViewModel<PairingInitiatorUiState>(PairingInitiatorUiState()) {

    private var pollJob: Job? = null

    override fun PairingInitiatorUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    protected fun begin(identifiant: String) {
        // Cancelling first means two begins never poll at once; the earlier pairing is simply
        // abandoned.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            val pairing = call({ startPairing(identifiant) }) {
                copy(pairing = it, status = STATUS_PENDING, loggedIn = false)
            } ?: return@launch
            var status = STATUS_PENDING
            while (status == STATUS_PENDING) {
                // The delay precedes each poll: first poll at 2 s after the start, then 4 s, 6 s,
                // and so on.
                delay(POLL_INTERVAL_MS)
                // A failed poll ends the loop and the coroutine, with its error shown.
                status = call({ pollPairing(pairing.sessionId) }) { copy(status = it.status) }?.status ?: return@launch
            }
            // Any status other than APPROVED ends the flow with only the status in the state;
            // loggedIn becomes true only after a successful exchange.
            if (status == STATUS_APPROVED) call({ exchangePairing(pairing.sessionId) }) { copy(loggedIn = true) }
        }
    }

    companion object {
        const val STATUS_PENDING = "PENDING"
        const val STATUS_APPROVED = "APPROVED"
        private const val POLL_INTERVAL_MS = 2_000L
    }
}

/**
 * The signed-in device's pairing: [refresh] loads the pending request while the session is
 * authenticated; approving or rejecting acts on it, then clears it.
 */
abstract class PairingListener(
    private val isAuthenticated: () -> Boolean,
    private val getPendingPairing: suspend () -> ApiResult<PendingPairingResponse>,
    private val rejectPairing: suspend (String) -> ApiResult<PairingActionResponse>,
) : StateViewModel<PairingListenerUiState>(PairingListenerUiState()) {

    override fun PairingListenerUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    fun refresh() {
        if (!isAuthenticated()) return
        viewModelScope.launch {
            // A response without a sessionId clears pending, meaning no request is waiting.
            call({ getPendingPairing() }) { copy(pending = it.takeIf { p -> p.sessionId != null }) }
        }
    }

    fun reject() = act(rejectPairing)

    protected fun act(action: suspend (String) -> ApiResult<PairingActionResponse>) {
        // No pending request means no call; the id is taken now, before the coroutine starts.
        val sessionId = state.value.pending?.sessionId ?: return
        // On failure pending is kept, so the user can try again.
        viewModelScope.launch { call({ action(sessionId) }) { copy(pending = null, lastAction = it.status) } }
    }
}
