/*
 * Signs a staff member in: login runs the repository call through the base view model's call,
 * which sets loading and error through withStatus, and on success copies the returned user into
 * the state.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import com.jalrovik.icab.shared.presentation.StateViewModel
import kotlinx.coroutines.launch

/** Staff login (chauffeur or partenaire); the repository stores the session. */
class RoleLoginViewModel(private val repo: StaffAuthRepository) : StateViewModel<RoleLoginUiState>(RoleLoginUiState()) {

    override fun RoleLoginUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    fun login(username: String, password: String) {
        viewModelScope.launch { call({ repo.login(username, password) }) { copy(user = it.user) } }
    }
}
