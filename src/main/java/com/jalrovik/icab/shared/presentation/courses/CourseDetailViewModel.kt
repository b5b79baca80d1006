/*
 * Holds the detail screen state for one course and keeps it current while the course's status
 * counts as active. load fetches the course through the repository. For an active status it starts
 * a seven-second polling loop and a server-sent-event stream, and each of them refetches the
 * course into the same state flow. Both watchers are keyed on currentId. They stop once a fetch
 * returns an inactive status, the id changes, or the ViewModel is cleared. cancel and refresh go
 * back through load, so the watchers restart or stop according to the fresh status.
 */
package com.jalrovik.icab.shared.presentation.courses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.realtime.SseClient
import com.jalrovik.icab.shared.domain.repository.CourseRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

private const val POLL_INTERVAL_MS = 7_000L

class CourseDetailViewModel(
    private val repo: CourseRepository,
    private val sse: SseClient,
) : ViewModel() {

    private val _state = MutableStateFlow(CourseDetailUiState())
    val state = _state.asStateFlow()

    private var currentId: String? = null
    private var pollJob: Job? = null
    private var sseJob: Job? = null

    fun load(id: String) {
        // Another course: the watchers of the one before stop, so that the guards below let this
        // one start its own.
        if (id != currentId) { stopPolling(); stopSse() }
        currentId = id
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = repo.getCourse(id)) {
                is ApiResult.Success -> {
                    _state.update { it.copy(isLoading = false, course = r.data) }
                    // Si la course est déjà active, démarrer watchers
                    if (isActiveStatus(r.data.status)) {
                        // startPolling and startSse return early while their job is still active,
                        // so refreshing the same active course does not start a second pair of
                        // watchers.
                        startPolling()
                        startSse()
                    } else {
                        stopPolling(); stopSse()
                    }
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }

    fun refresh() {
        currentId?.let { load(it) }
    }

    /**
     * Does nothing before any course has been loaded. On success it reloads the course so the
     * state and watchers follow its new status. On failure it keeps the old course and shows the
     * error.
     */
    fun cancel(raison: String? = null) {
        val id = currentId ?: return
        _state.update { it.copy(cancelling = true, error = null) }
        viewModelScope.launch {
            when (val r = repo.cancelCourse(id, raison)) {
                is ApiResult.Success -> {
                    _state.update { it.copy(cancelling = false) }
                    load(id) // recharge
                }
                is ApiResult.Failure -> _state.update { it.copy(cancelling = false, error = r.error) }
            }
        }
    }

    fun dismissError() { _state.update { it.copy(error = null) } }

    // === Polling 7s ===
    private fun startPolling() {
        if (pollJob?.isActive == true) return
        val id = currentId ?: return
        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                // A later load() with another id cancels this loop; should it still wake, it exits
                // here instead of overwriting state with the old course.
                if (currentId != id) return@launch
                val r = repo.getCourse(id)
                if (r is ApiResult.Success) {
                    _state.update { it.copy(course = r.data) }
                    if (!isActiveStatus(r.data.status)) {
                        // Course passée à terminal -> stop
                        stopSse()
                        return@launch
                    }
                }
            }
        }
    }
    private fun stopPolling() { pollJob?.cancel(); pollJob = null }

    // === SSE (backoff exponentiel 1s -> 2s -> 4s -> 8s -> 15s cap) ===
    private fun startSse() {
        if (sseJob?.isActive == true) return
        val id = currentId ?: return
        sseJob = viewModelScope.launch {
            // Backoff doubles after each ended or failed connection and is capped at 15 s: 1000,
            // 2000, 4000, 8000, then 16000 is coerced to 15000. It stays there until an event
            // resets it to 1000.
            var backoff = 1_000L
            while (isActive && currentId == id) {
                try {
                    sse.connect(repo.streamPath(id)).collect { _ ->
                        if (currentId != id) return@collect
                        // Refetch silencieux pour ne pas flasher l'UI
                        refetchSilently(id)
                        // Reset backoff sur reception reussie
                        backoff = 1_000L
                    }
                } catch (ce: CancellationException) {
                    // Cancellation is rethrown so that stopSse and onCleared actually end the loop
                    // instead of it being treated as a connection error.
                    throw ce
                } catch (_: Throwable) {
                    // Erreur : backoff
                }
                // A stream that ends normally also falls through to here, so it waits and
                // reconnects just as after an error.
                if (!isActive || currentId != id) return@launch
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(15_000)
            }
        }
    }
    private fun stopSse() { sseJob?.cancel(); sseJob = null }

    /**
     * No loading flag is set here, so the screen shows no spinner. A failed fetch is ignored and
     * the last course stays shown.
     */
    private suspend fun refetchSilently(id: String) {
        val r = repo.getCourse(id)
        if (r is ApiResult.Success) {
            _state.update { it.copy(course = r.data) }
            if (!isActiveStatus(r.data.status)) {
                stopPolling(); stopSse()
            }
        }
    }

    override fun onCleared() {
        stopPolling(); stopSse()
        super.onCleared()
    }

    /**
     * Case and underscores are ignored, so "confirmed" and "CONFIRMED" both count as active. Any
     * other status, including an unknown one, is treated as terminal.
     */
    private fun isActiveStatus(status: String): Boolean = when (status.uppercase().replace("_", "")) {
        "PENDING", "CONFIRMED", "WAITING", "STARTED" -> true
        else -> false
    }
}
