/*
 * Exposes the staff server-sent event stream only while the staff session is authenticated,
 * switching it on and off as the session state changes.
 */
package com.jalrovik.icab.shared.data.realtime

import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.data.storage.StaffSessionState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest

/** The staff stream's event data, while the staff session is authenticated. */
class StaffRealtime(
    private val sse: SseClient,
    private val session: StaffSessionManager,
) {
    /**
     * flatMapLatest cancels the previous state's stream on each new state, so logging out closes
     * it.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val events: Flow<String> = session.state.flatMapLatest { state ->
        if (state is StaffSessionState.Authenticated) sse.reconnecting(STREAM_PATH) else emptyFlow()
    }

    private companion object {
        const val STREAM_PATH = "/stream"
    }
}
