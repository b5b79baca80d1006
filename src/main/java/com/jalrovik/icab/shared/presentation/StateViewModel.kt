/*
 * Gives each screen view model one state flow and a single call helper that runs an ApiResult
 * call, toggling the loading flag and error through the subclass's withStatus.
 */
package com.jalrovik.icab.shared.presentation

import androidx.lifecycle.ViewModel
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A view model over one [BaseUiState] flow, in BookingViewModel's style: a call sets isLoading and
 * clears the error, then its result lands in the state in one update.
 */
abstract class StateViewModel<S : BaseUiState>(initial: S) : ViewModel() {

    protected val _state = MutableStateFlow(initial)
    val state: StateFlow<S> = _state.asStateFlow()

    /** This state with its loading flag and error replaced. */
    protected abstract fun S.withStatus(isLoading: Boolean, error: AppError?): S

    /**
     * Runs [block]; on Success applies [onSuccess] to the state and returns the data, on Failure
     * shows its error (unless [showError] says no) and returns null.
     */
    protected suspend fun <T> call(
        block: suspend () -> ApiResult<T>,
        showError: (AppError) -> Boolean = { true },
        onSuccess: S.(T) -> S = { this },
    ): T? {
        _state.update { it.withStatus(true, null) }
        return when (val r = block()) {
            is ApiResult.Success -> {
                // onSuccess runs first and withStatus last, so the result and the cleared flags
                // land in one emission.
                _state.update { it.onSuccess(r.data).withStatus(false, null) }
                r.data
            }
            is ApiResult.Failure -> {
                // When showError rejects the error the state ends with no error, as if nothing had
                // failed; OtaViewModel hides benign errors this way.
                _state.update { it.withStatus(false, r.error.takeIf(showError)) }
                null
            }
        }
    }

    /**
     * Keeps isLoading as it is, so dismissing during a call does not hide the spinner.
     */
    fun dismissError() = _state.update { it.withStatus(it.isLoading, null) }
}
