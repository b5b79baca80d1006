/*
 * Home-screen tracking of one course: load fetches it, and the realtime stream keeps it current.
 */
package com.jalrovik.icab.shared.presentation.home

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.presentation.StateViewModel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Tracks the client's latest course on the home screen; its realtime updates replace it. */
class HomeTrackingViewModel(
    private val repo: CourseRepository,
    realtime: ClientRealtime,
) : StateViewModel<HomeTrackingUiState>(HomeTrackingUiState()) {

    override fun HomeTrackingUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    init {
        viewModelScope.launch {
            realtime.courseUpdates.collect { course ->
                _state.update { if (it.course?.id == course.id) it.copy(course = course) else it }
            }
        }
    }

    fun load() {
        viewModelScope.launch {
            // Asks for page 1 with a limit of 1 and keeps its first course; an empty page sets
            // course to null.
            call({ repo.listCourses(page = 1, limit = 1) }) { copy(course = it.courses.firstOrNull()) }
        }
    }
}
