package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.StaffUser
import com.jalrovik.icab.shared.presentation.BaseUiState

/** user follows the staff session: null once logged out. */
data class StaffProfileUiState(
    val user: StaffUser? = null,
    val passwordChanged: Boolean = false,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
