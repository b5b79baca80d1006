/*
 * Shared paging for course lists: the fetch function is passed in, and each loaded page is merged
 * into CoursesListUiState through call.
 */
package com.jalrovik.icab.shared.presentation.courses

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.CoursesPage
import com.jalrovik.icab.shared.presentation.StateViewModel
import kotlinx.coroutines.launch

/**
 * A paged list of courses, for the client and the chauffeur: [load] reads page 1 with a status
 * filter, [loadMore] appends the next page while there is one.
 */
abstract class PagedCourses(
    private val fetch: suspend (page: Int, status: String?) -> ApiResult<CoursesPage>,
) : StateViewModel<CoursesListUiState>(CoursesListUiState()) {

    override fun CoursesListUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    fun load(status: String? = null) = loadPage(1, status)

    fun loadMore() {
        val s = state.value
        // Skipped while a call is under way or when the state reports no next page; it reuses the
        // current status filter.
        if (s.hasMore && !s.isLoading) loadPage(s.page + 1, s.statusFilter)
    }

    private fun loadPage(page: Int, status: String?) {
        viewModelScope.launch {
            call({ fetch(page, status) }) {
                copy(
                    courses = if (page == 1) it.courses else courses + it.courses,
                    page = it.page,
                    totalPages = it.totalPages,
                    statusFilter = status,
                )
            }
        }
    }
}
