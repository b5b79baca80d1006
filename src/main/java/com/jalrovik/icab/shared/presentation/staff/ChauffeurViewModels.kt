/*
 * View models for the chauffeur screens, all built on StateViewModel.call: the dashboard, the
 * paged course list via PagedCourses, and one course's detail whose actions reload it after each
 * success.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.domain.repository.ChauffeurRepository
import com.jalrovik.icab.shared.presentation.StateViewModel
import com.jalrovik.icab.shared.presentation.courses.PagedCourses
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

class ChauffeurDashboardViewModel(private val repo: ChauffeurRepository) :
    StateViewModel<ChauffeurDashboardUiState>(ChauffeurDashboardUiState()) {

    override fun ChauffeurDashboardUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    fun load() {
        // Each load replaces the dashboard; a failure keeps the one shown.
        viewModelScope.launch { call({ repo.dashboard() }) { copy(dashboard = it) } }
    }
}

/** The courses assigned to the chauffeur, paged as the client's history. */
class ChauffeurCoursesViewModel(repo: ChauffeurRepository) :
    PagedCourses({ page, status -> repo.courses(page = page, status = status) })

/** One assigned course and its actions; each action is followed by a reload of the course. */
class ChauffeurCourseDetailViewModel(private val repo: ChauffeurRepository) :
    StateViewModel<ChauffeurCourseDetailUiState>(ChauffeurCourseDetailUiState()) {

    // Set by load; every action targets this id, and none runs before the first load.
    private var currentId: String? = null

    override fun ChauffeurCourseDetailUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    fun load(id: String) {
        currentId = id
        viewModelScope.launch { reload(id) }
    }

    fun waiting() = act(repo::waiting)

    fun start() = act(repo::start)

    fun complete(endDateTime: String? = null) = act { repo.complete(it, endDateTime) }

    fun setModePaiement(mode: String) = act { repo.setModePaiement(it, mode) }

    // Returns the fetched course, or null on failure; callers here ignore it.
    private suspend fun reload(id: String) = call({ repo.course(id) }) { copy(course = it) }

    private fun act(action: suspend (String) -> ApiResult<JsonElement>) {
        val id = currentId ?: return
        // The id is captured now, so a later load of another course does not redirect this action.
        // A failed action skips the reload; the action's JSON reply itself is not kept.
        viewModelScope.launch { if (call({ action(id) }) != null) reload(id) }
    }
}
