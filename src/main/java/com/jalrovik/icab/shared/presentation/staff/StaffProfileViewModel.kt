/*
 * Keeps the staff profile screen's state: the session manager's state is collected for the whole
 * view model scope and mirrored into user, while refresh, password change and logout run
 * repository calls whose loading and error the base call sets through withStatus.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.data.storage.StaffSessionState
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import com.jalrovik.icab.shared.presentation.StateViewModel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The staff member's profile: the session's user, its refresh, password change and logout. */
class StaffProfileViewModel(
    private val repo: StaffAuthRepository,
    session: StaffSessionManager,
) : StateViewModel<StaffProfileUiState>(StaffProfileUiState()) {

    override fun StaffProfileUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    /**
     * The user is never set from a call's result: any change the repository makes to the session,
     * logout included, reaches state through this collection, and a session that is not
     * Authenticated maps user to null.
     */
    init {
        viewModelScope.launch {
            session.state.collect { s ->
                _state.update { it.copy(user = (s as? StaffSessionState.Authenticated)?.user) }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch { call({ repo.refreshMe() }) }
    }

    fun changePassword(current: String, new: String) {
        viewModelScope.launch {
            // passwordChanged is set only when the change succeeds.
            call({ repo.changePassword(current, new) }) { copy(passwordChanged = true) }
        }
    }

    fun logout() {
        viewModelScope.launch { call({ repo.logout() }) }
    }
}
