/*
 * Calls the chauffeur and partenaire endpoints through ApiClient, each under its role's own path
 * prefix. The course actions waiting, start, complete and mode-paiement return the server's data
 * as a raw JsonElement instead of a typed model. Position reports use the same postPosition helper
 * as the client's CoursesApi.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.CompleteCourseRequest
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.DashboardChauffeur
import com.jalrovik.icab.shared.data.model.DashboardPartenaire
import com.jalrovik.icab.shared.data.model.ModePaiementRequest
import com.jalrovik.icab.shared.data.model.PositionReportRequest
import com.jalrovik.icab.shared.data.model.PositionReportResponse
import com.jalrovik.icab.shared.data.model.StaffCoursesPage
import com.jalrovik.icab.shared.data.model.StaffVehicule
import kotlinx.serialization.json.JsonElement

/** The chauffeur's dispatch: dashboard, assigned courses, course actions and GPS. */
class ChauffeurApi(private val client: ApiClient) {

    suspend fun dashboard(): ApiResult<DashboardChauffeur> = client.get<DashboardChauffeur>("/chauffeur/dashboard")

    /**
     * page and limit are sent as text; the result is a StaffCoursesPage, which has the same shape
     * as the client's CoursesPage.
     */
    suspend fun courses(page: Int, limit: Int, status: String?): ApiResult<StaffCoursesPage> =
        client.get<StaffCoursesPage>(
            "/chauffeur/courses",
            query = mapOf("page" to page.toString(), "limit" to limit.toString(), "status" to status),
        )

    suspend fun course(id: String): ApiResult<Course> = client.get<Course>("/chauffeur/courses/$id")

    /**
     * postEmpty sends no body, so the course id in the path is the only input.
     */
    suspend fun waiting(id: String): ApiResult<JsonElement> =
        client.postEmpty<JsonElement>("/chauffeur/courses/$id/waiting")

    suspend fun start(id: String): ApiResult<JsonElement> = client.postEmpty<JsonElement>("/chauffeur/courses/$id/start")

    /**
     * endDateTime is optional and is placed in CompleteCourseRequest as given.
     */
    suspend fun complete(id: String, endDateTime: String?): ApiResult<JsonElement> =
        client.post<CompleteCourseRequest, JsonElement>("/chauffeur/courses/$id/complete", CompleteCourseRequest(endDateTime))

    /**
     * modePaiement is a free string, and its value is not checked here.
     */
    suspend fun setModePaiement(id: String, modePaiement: String): ApiResult<JsonElement> =
        client.post<ModePaiementRequest, JsonElement>(
            "/chauffeur/courses/$id/mode-paiement",
            ModePaiementRequest(modePaiement),
        )

    /**
     * The body is the same as in the client's report, but it goes to /chauffeur/position.
     */
    suspend fun reportPosition(
        latitude: Double,
        longitude: Double,
        accuracy: Double?,
        heading: Double?,
        speed: Double?,
    ): ApiResult<PositionReportResponse> =
        client.postPosition("/chauffeur/position", PositionReportRequest(latitude, longitude, accuracy, heading, speed))
}

/** The partenaire's dashboard and vehicles. */
class PartenaireApi(private val client: ApiClient) {

    suspend fun dashboard(): ApiResult<DashboardPartenaire> = client.get<DashboardPartenaire>("/partenaire/dashboard")

    /**
     * Each vehicle comes back with only its id and immatriculation; vehicule(id) reads a single
     * one.
     */
    suspend fun vehicules(): ApiResult<List<StaffVehicule>> = client.get<List<StaffVehicule>>("/partenaire/vehicules")

    suspend fun vehicule(id: String): ApiResult<StaffVehicule> = client.get<StaffVehicule>("/partenaire/vehicules/$id")
}
