package com.jalrovik.icab.shared.presentation.auth

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.ClientUser
import com.jalrovik.icab.shared.presentation.BaseUiState

/** user is set once the login succeeded. */
data class LoginUiState(
    val user: ClientUser? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
