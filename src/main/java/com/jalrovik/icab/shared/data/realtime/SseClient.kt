/*
 * Reads server-sent events over the shared HttpClient. connect opens one stream and emits the data
 * of each event, and reconnecting repeats connect without end, pausing between attempts. Only
 * data: lines are kept; all other lines are ignored, and an event is emitted at each blank line.
 */
package com.jalrovik.icab.shared.data.realtime

import com.jalrovik.icab.shared.data.api.ApiConfig
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.readLine
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Server-sent events over the API client: the data of each event of a stream. */
class SseClient(private val httpClient: HttpClient) {

    /**
     * GETs `ApiConfig.apiUrl(path)` as text/event-stream and emits each event's data (its `data:`
     * lines joined). Ends with the stream; throws when it can't be opened or breaks.
     */
    fun connect(path: String): Flow<String> = flow {
        // prepareGet with execute keeps the response open only inside the block, so the whole
        // stream is read there and released when the block ends.
        httpClient.prepareGet(ApiConfig.apiUrl(path)) {
            header(HttpHeaders.Accept, "text/event-stream")
            // Both timeouts are infinite, so a long-lived stream is not cut while it waits between
            // events.
            timeout {
                requestTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS
                socketTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS
            }
        }.execute { response ->
            if (!response.status.isSuccess()) throw IOException("Flux indisponible (HTTP ${response.status.value})")
            val channel = response.bodyAsChannel()
            val data = mutableListOf<String>()
            while (true) {
                // readLine returns null at the end of the stream, which ends the loop and the flow
                // normally; data not yet followed by a blank line is not emitted.
                val line = channel.readLine() ?: break
                // A blank line closes an event: the lines data: a, data: b and then a blank line
                // emit "a\nb", while a blank line with no pending data emits nothing.
                if (line.isEmpty()) {
                    if (data.isNotEmpty()) emit(data.joinToString("\n"))
                    data.clear()
                } else if (line.startsWith("data:")) {
                    // Only one space after the colon is removed, so "data:  x" keeps " x".
                    data += line.removePrefix("data:").removePrefix(" ")
                }
            }
        }
    }
}

/** [SseClient.connect] on [path] again and again: after the stream ends or drops, waits [retryMillis] and reconnects. */
internal fun SseClient.reconnecting(path: String, retryMillis: Long = 2_000): Flow<String> = flow {
    // The loop runs until the collector cancels, with no cap on attempts.
    while (true) {
        try {
            // Each event of one connection is passed on; a normal end and a failure both fall
            // through to the delay.
            connect(path).collect { emit(it) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the collector can stop the loop; the Throwable catch
            // would otherwise swallow it.
            throw e
        } catch (_: Throwable) {
            // The stream dropped: reconnect below.
        }
        // The pause also follows a clean end, so with the default 2_000 ms a server that closes at
        // once is contacted again every two seconds.
        delay(retryMillis)
    }
}
