package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.StaffUser
import com.jalrovik.icab.shared.presentation.BaseUiState

/** user is set once the login succeeded. */
data class RoleLoginUiState(
    val user: StaffUser? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
