// Stand-in for the iCab backend, which is not part of this repository: an in-memory Ktor server
// (CIO, kotlinx JSON, server-sent events) on loopback, answering the paths that the module calls.
package com.jalrovik.icab.stubs

import com.jalrovik.icab.shared.data.api.SharedJson
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.ApiErrorBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.writeStringUtf8
import kotlinx.coroutines.flow.Flow

/** A refusal that reaches the client as `{ success: false, error: { name, message } }`. */
class ApiFailure(val status: HttpStatusCode, val name: String, message: String) : Exception(message)

fun invalid(message: String): Nothing = throw ApiFailure(HttpStatusCode.BadRequest, "INVALID_ENTRIES", message)

fun notFound(message: String): Nothing = throw ApiFailure(HttpStatusCode.NotFound, "NOT_FOUND", message)

fun notAuthorized(message: String): Nothing = throw ApiFailure(HttpStatusCode.Forbidden, "NOT_AUTHORIZED", message)

/** The error envelope of [e], with its HTTP status. */
suspend fun respondFailure(call: ApplicationCall, e: ApiFailure) =
    call.respond(e.status, ApiEnvelope<Unit>(success = false, error = ApiErrorBody(e.name, e.message)))

/** A route answering the envelope: `success` with what [body] returns, or the [ApiFailure] it throws. */
inline fun <reified T : Any> Route.api(method: HttpMethod, path: String, crossinline body: suspend RoutingContext.() -> T) {
    route(path, method) {
        handle {
            try {
                val data = body()
                call.respond(ApiEnvelope(success = true, data = data))
            } catch (e: ApiFailure) {
                respondFailure(call, e)
            }
        }
    }
}

/** Raw bytes, or the envelope of the [ApiFailure] that [body] throws. */
fun Route.raw(path: String, body: suspend RoutingContext.() -> Pair<ByteArray, ContentType>) {
    get(path) {
        try {
            val (bytes, type) = body()
            call.respondBytes(bytes, type)
        } catch (e: ApiFailure) {
            respondFailure(call, e)
        }
    }
}

/** A text/event-stream of [events], each sent as one `data:` line; [open] may refuse with an [ApiFailure]. */
fun Route.eventStream(path: String, open: suspend RoutingContext.() -> Flow<String>) {
    get(path) {
        val events = try {
            open()
        } catch (e: ApiFailure) {
            respondFailure(call, e)
            return@get
        }
        call.response.headers.append(HttpHeaders.CacheControl, "no-cache")
        call.respondBytesWriter(ContentType.Text.EventStream) {
            writeStringUtf8(": connected\n\n")
            flush()
            events.collect { data ->
                writeStringUtf8("data: $data\n\n")
                flush()
            }
        }
    }
}

/** The bearer token of [call], or null. */
fun bearer(call: ApplicationCall): String? =
    call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

/** Starts the stand-in on [host]:[port] (0: a free port) over a new [StubStore]. */
fun startBackendStub(port: Int = 0, host: String = "127.0.0.1", store: StubStore = StubStore()): EmbeddedServer<*, *> =
    embeddedServer(CIO, port = port, host = host) {
        install(ContentNegotiation) { json(SharedJson) }
        routing {
            raw("/resource") { store.resource(bearer(call), call.request.queryParameters["url"]) }
            route("/api/client") { clientRoutes(store) }
            route("/api/staff") { staffRoutes(store) }
        }
    }.start(wait = false)

/** `main [port]`: the port from the argument or ICAB_STUB_PORT, else 8080; loopback only. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getenv("ICAB_STUB_PORT")?.toInt() ?: 8080
    val server = startBackendStub(port)
    println("[icab-stub] backend stand-in on http://127.0.0.1:$port (staff accounts: see README)")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(500, 1000) })
    Thread.currentThread().join()
}
