/*
 * Runs the two-step password reset, each step flipping its flag only when its call succeeds.
 */
package com.jalrovik.icab.shared.presentation.auth

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.presentation.StateViewModel
import kotlinx.coroutines.launch

/** Forgotten password: a code sent to the telephone, then the new password with that code. */
class PasswordResetViewModel(private val authRepo: AuthRepository) :
    StateViewModel<PasswordResetUiState>(PasswordResetUiState()) {

    override fun PasswordResetUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    fun requestCode(telephone: String) {
        // A failed request leaves codeSent as it was; the error is shown through call.
        viewModelScope.launch { call({ authRepo.requestPasswordReset(telephone) }) { copy(codeSent = true) } }
    }

    fun resetPassword(telephone: String, otpCode: String, password: String) {
        viewModelScope.launch {
            // Not gated on codeSent: the telephone, code and password are sent whatever the
            // earlier step did.
            call({ authRepo.resetPassword(telephone, otpCode, password) }) { copy(passwordReset = true) }
        }
    }
}
