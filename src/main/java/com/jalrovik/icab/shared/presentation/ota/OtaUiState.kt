package com.jalrovik.icab.shared.presentation.ota

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.domain.repository.UpdateDecision
import com.jalrovik.icab.shared.presentation.BaseUiState

/** decision: null until a check has answered. */
data class OtaUiState(
    val decision: UpdateDecision? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
