/*
 * Fetches the partner dashboard and staff vehicles by delegating each call to PartenaireApi,
 * returning its ApiResult unchanged.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.PartenaireApi
import com.jalrovik.icab.shared.data.model.DashboardPartenaire
import com.jalrovik.icab.shared.data.model.StaffVehicule

/** Tableau de bord et véhicules du partenaire. */
class PartenaireRepository(private val api: PartenaireApi) {

    suspend fun dashboard(): ApiResult<DashboardPartenaire> = api.dashboard()

    suspend fun vehicules(): ApiResult<List<StaffVehicule>> = api.vehicules()

    /**
     * Fetches one vehicle by id; the id is passed on without any local check.
     */
    suspend fun vehicule(id: String): ApiResult<StaffVehicule> = api.vehicule(id)
}
