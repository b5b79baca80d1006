/*
 * Wraps each API call's outcome as Success with data or Failure with an AppError, so callers can
 * chain work on the data.
 */
package com.jalrovik.icab.shared.core

/** Outcome of an API call: the decoded data, or the [AppError] that stopped it. */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    /**
     * Failure is an ApiResult<Nothing>, so by covariance one value fits any ApiResult<T>, which
     * lets map return it unchanged.
     */
    data class Failure(val error: AppError) : ApiResult<Nothing>()

    /** Transforms the data of a Success; a Failure passes through unchanged. */
    inline fun <R> map(transform: (T) -> R): ApiResult<R> = when (this) {
        is Success -> Success(transform(data))
        is Failure -> this
    }

    /** Runs [action] on the data of a Success and returns this same result. */
    inline fun onSuccess(action: (T) -> Unit): ApiResult<T> {
        if (this is Success) action(data)
        return this
    }
}
