/*
 * State of the chauffeur's course detail screen: the course, null until loaded, with loading and
 * error.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.BaseUiState

data class ChauffeurCourseDetailUiState(
    val course: Course? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
