/*
 * Common loading flag and error that StateViewModel sets on every screen state.
 */
package com.jalrovik.icab.shared.presentation

import com.jalrovik.icab.shared.core.AppError

/** What every screen state carries: a call under way, and the error to show. */
interface BaseUiState {
    val isLoading: Boolean
    val error: AppError?
}
