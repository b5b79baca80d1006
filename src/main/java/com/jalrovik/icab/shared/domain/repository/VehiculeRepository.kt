/*
 * Fetches the vehicle list from the API, optionally filtered by category, and returns the API
 * result unchanged.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.VehiculesApi
import com.jalrovik.icab.shared.data.model.Vehicule

class VehiculeRepository(private val api: VehiculesApi) {
    suspend fun listVehicules(categorie: String? = null): ApiResult<List<Vehicule>> =
        api.list(categorie)
}
