package com.jalrovik.icab.shared.presentation.auth

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.presentation.BaseUiState

/** codeSent once the OTP went out; passwordReset once the new password was accepted. */
data class PasswordResetUiState(
    val codeSent: Boolean = false,
    val passwordReset: Boolean = false,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
