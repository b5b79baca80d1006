package com.jalrovik.icab.shared.presentation.home

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.BaseUiState

/** course: the client's latest course, null when there is none. */
data class HomeTrackingUiState(
    val course: Course? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
