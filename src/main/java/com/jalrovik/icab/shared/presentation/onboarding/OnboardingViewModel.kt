/*
 * Drives the client app's start: checking a stored session with the server, or signing up by OTP,
 * registration and login. Most steps go through StateViewModel.call and set one flag on success.
 */
package com.jalrovik.icab.shared.presentation.onboarding

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.presentation.StateViewModel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Start of the client app: the stored session checked, or sign-up (OTP, register, login). */
class OnboardingViewModel(
    private val authRepo: AuthRepository,
    private val clientRepo: ClientRepository,
    private val session: SessionManager,
) : StateViewModel<OnboardingUiState>(OnboardingUiState()) {

    override fun OnboardingUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    /** With a stored session, asks the server whether it still holds; without one, it does not. */
    fun checkSession() {
        // With no authenticated local session the answer is false at once and no request is made.
        if (session.state.value !is SessionState.Authenticated) {
            _state.update { it.copy(sessionValid = false) }
            return
        }
        // validateSession returns a plain value rather than an ApiResult, so loading is handled by
        // hand and no error is shown.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            val valid = clientRepo.validateSession()
            _state.update { it.copy(isLoading = false, sessionValid = valid) }
        }
    }

    fun sendOtp(telephone: String) {
        // Sending a code resets the later flags, so a resent code means verifying and registering
        // again.
        viewModelScope.launch { call({ authRepo.sendOtp(telephone) }) { copy(otpSent = true, otpVerified = false, loggedIn = false) } }
    }

    fun verifyOtp(telephone: String, code: String) {
        viewModelScope.launch { call({ authRepo.verifyOtp(telephone, code) }) { copy(otpVerified = true) } }
    }

    /** Registers, then logs in with the payload's telephone and password. */
    fun register(payload: RegisterPayload) {
        viewModelScope.launch {
            // A failed registration stops here; a successful one changes only the loading flag
            // before the login starts.
            call({ authRepo.register(payload) }) ?: return@launch
            call({ authRepo.login(payload.telephone, payload.password) }) { copy(loggedIn = true) }
        }
    }
}
