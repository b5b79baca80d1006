/*
 * Course list screen state: the loaded courses, the paging position, an optional status filter,
 * plus loading and error fields.
 */
package com.jalrovik.icab.shared.presentation.courses

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.BaseUiState

data class CoursesListUiState(
    val courses: List<Course> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 1,
    val statusFilter: String? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState {
    /**
     * Page 2 of 3 gives true; the defaults, page 1 of 1, give false.
     */
    val hasMore: Boolean get() = page < totalPages
}
