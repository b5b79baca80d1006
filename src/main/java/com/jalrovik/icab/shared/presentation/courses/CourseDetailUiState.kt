/*
 * Course detail screen state: the course (null until set), a cancelling flag, and the isLoading
 * and error fields overridden from BaseUiState.
 */
package com.jalrovik.icab.shared.presentation.courses

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.BaseUiState

data class CourseDetailUiState(
    val course: Course? = null,
    override val isLoading: Boolean = false,
    val cancelling: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
