/*
 * Covers the client's course calls: paged history, booking with an OTP token header, detail,
 * position reports, cancellation and invoice. Most of them use ApiClient's typed get and post and
 * return its ApiResult. The invoice download alone uses the raw HttpClient and maps statuses and
 * exceptions to AppError itself. streamPath and invoiceUrlFor only build a path or URL for other
 * code to open.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.CancelCourseRequest
import com.jalrovik.icab.shared.data.model.CancelCourseResponse
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.CoursesPage
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.CreateCourseResponse
import com.jalrovik.icab.shared.data.model.PositionReportRequest
import com.jalrovik.icab.shared.data.model.PositionReportResponse
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.coroutines.CancellationException

/** The client's courses: booking, history, detail stream, cancellation and invoice. */
class CoursesApi(private val client: ApiClient) {

    /**
     * page and limit are sent as text, so page 2 with limit 20 gives page=2 and limit=20; a null
     * status is passed on as null in the map.
     */
    suspend fun list(page: Int, limit: Int, status: String?): ApiResult<CoursesPage> =
        client.get<CoursesPage>(
            "/courses",
            query = mapOf("page" to page.toString(), "limit" to limit.toString(), "status" to status),
        )

    /** The OTP token goes in the `X-Otp-Token` header, not in the body. */
    suspend fun create(otpToken: String, request: CreateCourseRequest): ApiResult<CreateCourseResponse> =
        client.post<CreateCourseRequest, CreateCourseResponse>(
            "/courses",
            request,
            headers = mapOf(OTP_TOKEN_HEADER to otpToken),
        )

    suspend fun getById(id: String): ApiResult<Course> = client.get<Course>("/courses/$id")

    /**
     * The client's report goes to /position; ChauffeurApi calls the same helper for
     * /chauffeur/position, so both reports share one body shape.
     */
    suspend fun reportPosition(
        latitude: Double,
        longitude: Double,
        accuracy: Double?,
        heading: Double?,
        speed: Double?,
    ): ApiResult<PositionReportResponse> =
        client.postPosition("/position", PositionReportRequest(latitude, longitude, accuracy, heading, speed))

    /**
     * This returns a path, not a full URL, unlike invoiceUrlFor.
     */
    fun streamPath(id: String): String = "/courses/$id/stream"

    suspend fun cancel(id: String, raison: String?): ApiResult<CancelCourseResponse> =
        client.post<CancelCourseRequest, CancelCourseResponse>("/courses/$id/cancel", CancelCourseRequest(raison))

    /**
     * ApiConfig.apiUrl produces a full URL, so downloadInvoice can fetch it directly with the raw
     * httpClient.
     */
    fun invoiceUrlFor(id: String): String = ApiConfig.apiUrl("/courses/$id/invoice")

    /** The invoice's raw bytes; like ClientApi.fetchResource, errors are mapped here. */
    suspend fun downloadInvoice(id: String): ApiResult<ByteArray> = try {
        // The body is raw file bytes, not typed JSON, so the response is read here instead of
        // through ApiClient's typed calls.
        val response = client.httpClient.get(invoiceUrlFor(id))
        // Any 2xx status returns the bytes; any other status, such as 404, becomes a Server error
        // that names the code.
        if (response.status.isSuccess()) {
            ApiResult.Success(response.readRawBytes())
        } else {
            ApiResult.Failure(AppError.Server("Facture indisponible (HTTP ${response.status.value})"))
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops; without this, the
        // Throwable catch below would turn it into a Failure.
        throw e
    } catch (e: IOException) {
        // IO failures become the fixed Network error.
        ApiResult.Failure(networkAppError(e))
    } catch (e: Throwable) {
        // Any other exception becomes a Server error carrying its message, or a generic text if it
        // has none.
        ApiResult.Failure(unexpectedAppError(e))
    }

    companion object {
        const val OTP_TOKEN_HEADER = "X-Otp-Token"
    }
}

/** `POST` of a GPS position at [path]: the client's and the chauffeur's reports. */
internal suspend fun ApiClient.postPosition(path: String, position: PositionReportRequest): ApiResult<PositionReportResponse> =
    post<PositionReportRequest, PositionReportResponse>(path, position)
