/*
 * View models for the partenaire screens: the dashboard and the vehicle list with a selection,
 * each request going through StateViewModel.call.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.domain.repository.PartenaireRepository
import com.jalrovik.icab.shared.presentation.StateViewModel
import kotlinx.coroutines.launch

class PartenaireDashboardViewModel(private val repo: PartenaireRepository) :
    StateViewModel<PartenaireDashboardUiState>(PartenaireDashboardUiState()) {

    override fun PartenaireDashboardUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    fun load() {
        // A failed load keeps the previous dashboard and shows the error.
        viewModelScope.launch { call({ repo.dashboard() }) { copy(dashboard = it) } }
    }
}

/** The partenaire's vehicles, and the one selected, read again by its id. */
class PartenaireVehiculesViewModel(private val repo: PartenaireRepository) :
    StateViewModel<PartenaireVehiculesUiState>(PartenaireVehiculesUiState()) {

    override fun PartenaireVehiculesUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    fun load() {
        // Replaces the whole list; selected is left as it is.
        viewModelScope.launch { call({ repo.vehicules() }) { copy(vehicules = it) } }
    }

    fun select(id: String) {
        // The vehicle is fetched again by id, not taken from the list; on failure the previous
        // selection stays.
        viewModelScope.launch { call({ repo.vehicule(id) }) { copy(selected = it) } }
    }
}
