/*
 * Drives the client login screen through StateViewModel.call, putting the returned user in the
 * state on success.
 */
package com.jalrovik.icab.shared.presentation.auth

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.presentation.StateViewModel
import kotlinx.coroutines.launch

/** Client login with telephone and password; the repository stores the session. */
class LoginViewModel(private val authRepo: AuthRepository) : StateViewModel<LoginUiState>(LoginUiState()) {

    override fun LoginUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    fun login(telephone: String, password: String) {
        // A failed login leaves user unchanged and surfaces the error through call.
        viewModelScope.launch { call({ authRepo.login(telephone, password) }) { copy(user = it.user) } }
    }
}
