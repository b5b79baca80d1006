/*
 * Turns the client's event stream into fresh Course values. The text of each event is taken as a
 * course id, trimmed, and fetched again through CourseRepository.getCourse. The stream is open
 * only while the session state is Authenticated.
 */
package com.jalrovik.icab.shared.data.realtime

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.mapNotNull

/**
 * The client's live course changes: while the session is authenticated, each event of the client's
 * stream names a course id, which is read again and emitted.
 */
class ClientRealtime(
    private val sse: SseClient,
    private val session: SessionManager,
    private val courses: CourseRepository,
) {
    /**
     * flatMapLatest cancels the previous stream on every session change, so leaving Authenticated
     * closes the connection and a new login opens a fresh one; failed fetches are dropped by
     * mapNotNull and do not end the flow.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val courseUpdates: Flow<Course> = session.state.flatMapLatest { state ->
        if (state !is SessionState.Authenticated) emptyFlow()
        else sse.reconnecting(STREAM_PATH).mapNotNull { id ->
            (courses.getCourse(id.trim()) as? ApiResult.Success)?.data
        }
    }

    private companion object {
        const val STREAM_PATH = "/stream"
    }
}
