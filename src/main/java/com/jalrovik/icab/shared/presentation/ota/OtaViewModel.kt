/*
 * Checks for an app update through StateViewModel.call and keeps the repository's decision in the
 * state.
 */
package com.jalrovik.icab.shared.presentation.ota

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.domain.repository.OtaRepository
import com.jalrovik.icab.shared.domain.repository.isBenignOtaError
import com.jalrovik.icab.shared.presentation.StateViewModel
import kotlinx.coroutines.launch

/** Update check; a benign failure (network, server, no release) is not shown. */
class OtaViewModel(private val repo: OtaRepository) : StateViewModel<OtaUiState>(OtaUiState()) {

    override fun OtaUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    fun check() {
        viewModelScope.launch {
            // Benign errors end with no error shown, and decision keeps its previous value, null
            // on the first check.
            call({ repo.checkForUpdate() }, showError = { !it.isBenignOtaError() }) { copy(decision = it) }
        }
    }
}
