/*
 * Forwards each chauffeur and staff call straight to ChauffeurApi and keeps no state of its own,
 * so every method's result is the API's ApiResult unchanged. The course actions waiting, start,
 * complete and setModePaiement return raw JsonElement rather than a typed model.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.ChauffeurApi
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.DashboardChauffeur
import com.jalrovik.icab.shared.data.model.PositionReportResponse
import com.jalrovik.icab.shared.data.model.StaffCoursesPage

import kotlinx.serialization.json.JsonElement

/** Chauffeur/staff — dispatch + GPS. */
class ChauffeurRepository(
    private val api: ChauffeurApi,
) {
    suspend fun dashboard(): ApiResult<DashboardChauffeur> = api.dashboard()

    /**
     * With the defaults this asks for page 1 with 20 courses and no status filter; a null status
     * is forwarded as null.
     */
    suspend fun courses(
        page: Int = 1,
        limit: Int = 20,
        status: String? = null,
    ): ApiResult<StaffCoursesPage> = api.courses(page, limit, status)

    suspend fun course(id: String): ApiResult<Course> = api.course(id)

    /**
     * The result is untyped JSON, so reading any field is left to the caller.
     */
    suspend fun waiting(id: String): ApiResult<JsonElement> = api.waiting(id)

    suspend fun start(id: String): ApiResult<JsonElement> = api.start(id)

    /**
     * endDateTime defaults to null and is forwarded unchanged.
     */
    suspend fun complete(id: String, endDateTime: String? = null): ApiResult<JsonElement> =
        api.complete(id, endDateTime)

    suspend fun setModePaiement(id: String, modePaiement: String): ApiResult<JsonElement> =
        api.setModePaiement(id, modePaiement)

    /** Envoie la position GPS du chauffeur. */
    suspend fun reportPosition(
        latitude: Double,
        longitude: Double,
        accuracy: Double? = null,
        heading: Double? = null,
        speed: Double? = null,
    ): ApiResult<PositionReportResponse> =
        api.reportPosition(latitude, longitude, accuracy, heading, speed)
}
