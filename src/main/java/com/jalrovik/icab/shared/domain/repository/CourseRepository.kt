/*
 * Wraps the courses API for listing, creating with an OTP token, fetching, cancelling, position
 * reporting and invoices, delegating each call directly to it. Results come back exactly as the
 * API returns them, and no state is kept between calls.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.CoursesApi
import com.jalrovik.icab.shared.data.model.CancelCourseResponse
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.CoursesPage
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.CreateCourseResponse
import com.jalrovik.icab.shared.data.model.PositionReportResponse

class CourseRepository(private val api: CoursesApi) {
    /**
     * Defaults request page 1 with 10 entries; status stays null unless given and is forwarded as
     * is.
     */
    suspend fun listCourses(page: Int = 1, limit: Int = 10, status: String? = null): ApiResult<CoursesPage> =
        api.list(page = page, limit = limit, status = status)

    suspend fun createCourse(
        otpToken: String,
        request: CreateCourseRequest,
    ): ApiResult<CreateCourseResponse> = api.create(otpToken, request)

    suspend fun getCourse(id: String): ApiResult<Course> = api.getById(id)

    /**
     * Accuracy, heading and speed are optional and forwarded as null when omitted; no course id is
     * sent.
     */
    suspend fun reportPosition(
        latitude: Double,
        longitude: Double,
        accuracy: Double? = null,
        heading: Double? = null,
        speed: Double? = null,
    ): ApiResult<PositionReportResponse> =
        api.reportPosition(latitude, longitude, accuracy, heading, speed)

    fun streamPath(id: String): String = api.streamPath(id)

    suspend fun cancelCourse(id: String, raison: String? = null): ApiResult<CancelCourseResponse> =
        api.cancel(id, raison)

    fun invoiceUrl(id: String): String = api.invoiceUrlFor(id)

    suspend fun downloadInvoice(id: String): ApiResult<ByteArray> =
        api.downloadInvoice(id)
}
