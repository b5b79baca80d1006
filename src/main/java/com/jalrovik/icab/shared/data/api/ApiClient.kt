package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.io.IOException

/**
 * Client générique au-dessus de [HttpClient] assurant :
 *  - le typage des réponses via `ApiEnvelope<T>` ;
 *  - la conversion des codes d'erreur serveur en [AppError] ;
 *  - la conversion des exceptions réseau/sérialisation ;
 *  - l'encapsulation dans un [ApiResult] sans jamais jeter d'exception.
 *
 * `Content-Type: application/json` est posé automatiquement quand un corps
 * sérialisable est fourni. Les appels multipart utilisent une requête dédiée
 * dans [postMultipart].
 *
 * @property httpClient [HttpClient] sous-jacent.
 * @property json JSON partagé.
 */
class ApiClient(
    @PublishedApi internal val httpClient: HttpClient,
    @PublishedApi internal val json: Json = SharedJson,
) {

    /** GET JSON typé. La réponse est désérialisée via l'enveloppe `success/data`. */
    suspend inline fun <reified T> get(
        path: String,
        query: Map<String, String?> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<T> = execute {
        httpClient.request {
            url(ApiConfig.apiUrl(path))
            // Null values are dropped, so the parameter is left out of the URL rather than sent
            // empty.
            query.forEach { (k, v) -> if (v != null) parameter(k, v) }
            headers.forEach { (k, v) -> header(k, v) }
            method = HttpMethod.Get
        }
    }

    /** POST JSON typé avec corps sérialisable. */
    suspend inline fun <reified Body, reified T> post(
        path: String,
        body: Body,
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<T> = execute {
        httpClient.request {
            url(ApiConfig.apiUrl(path))
            // The content type is set before setBody so the body is encoded as JSON.
            contentType(ContentType.Application.Json)
            headers.forEach { (k, v) -> header(k, v) }
            setBody(body)
            method = HttpMethod.Post
        }
    }

    /** POST sans corps. */
    suspend inline fun <reified T> postEmpty(
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<T> = execute {
        // No body and no content type are set; only the headers go with the POST.
        httpClient.request {
            url(ApiConfig.apiUrl(path))
            headers.forEach { (k, v) -> header(k, v) }
            method = HttpMethod.Post
        }
    }

    /** POST multipart/form-data. `buildForm` ajoute
     *  les parties (fields + fichiers binaires).
     *
     *  Le corps est envoyé via [MultiPartFormDataContent].
     */
    suspend inline fun <reified T> postMultipart(
        path: String,
        headers: Map<String, String> = emptyMap(),
        noinline buildForm: FormBuilder.() -> Unit,
    ): ApiResult<T> = execute {
        httpClient.request {
            url(ApiConfig.apiUrl(path))
            headers.forEach { (k, v) -> header(k, v) }
            setBody(MultiPartFormDataContent(formData(buildForm)))
            method = HttpMethod.Post
        }
    }

    /** PATCH JSON typé avec corps sérialisable. */
    suspend inline fun <reified Body, reified T> patch(
        path: String,
        body: Body,
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<T> = execute {
        httpClient.request {
            url(ApiConfig.apiUrl(path))
            contentType(ContentType.Application.Json)
            headers.forEach { (k, v) -> header(k, v) }
            setBody(body)
            method = HttpMethod.Patch
        }
    }

    /** DELETE JSON typé sans corps. */
    suspend inline fun <reified T> delete(
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<T> = execute {
        httpClient.request {
            url(ApiConfig.apiUrl(path))
            headers.forEach { (k, v) -> header(k, v) }
            method = HttpMethod.Delete
        }
    }

    /** Exécute la requête et produit un [ApiResult] sans lever, sauf l'annulation de l'appelant. */
    @PublishedApi
    internal suspend inline fun <reified T> execute(
        request: () -> HttpResponse,
    ): ApiResult<T> {
        return try {
            val response = request()
            decode<T>(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    @PublishedApi
    internal suspend inline fun <reified T> decode(
        response: HttpResponse,
    ): ApiResult<T> {
        // Le backend renvoie l'enveloppe { success, data, error }.
        val envelope: ApiEnvelope<T> = try {
            // Any body that does not decode as an envelope, such as an HTML error page or an empty
            // body, fails here and becomes a Server error carrying the HTTP status. Parsing
            // failures of the body therefore never reach the parsing branch in execute.
            response.body<ApiEnvelope<T>>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Réponse sans enveloppe JSON valide → erreur serveur opaque.
            return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
        }

        return when {
            // A successful envelope with data is returned as is, whatever the HTTP status.
            envelope.success && envelope.data != null ->
                ApiResult.Success(envelope.data)
            envelope.success ->
                // data null — T doit être Unit ou nullable.
                @Suppress("UNCHECKED_CAST")
                ApiResult.Success(Unit as T)
            else -> {
                // An error envelope without an error object still yields a failure, with code
                // UNKNOWN_ERROR and a generic message.
                val code = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val mapped = appErrorFromServer(code, message)
                // Invalider la session si le serveur la rejette.
                if (mapped is AppError.NoSession ||
                    mapped is AppError.InvalidSession ||
                    mapped is AppError.NotAuthorized) {
                    // Only these three mapped errors notify the bus, before the failure is
                    // returned to the caller.
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(mapped)
            }
        }
    }
}
