package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.ServicesApi
import com.jalrovik.icab.shared.data.model.Service

/**
 * Liste des services. [categorie] permet de filtrer les services par
 * catégorie.
 */
class ServiceRepository(private val api: ServicesApi) {
    /**
     * A null categorie, the default, is forwarded as-is to the API.
     */
    suspend fun listServices(categorie: String? = null): ApiResult<List<Service>> =
        api.list(categorie)
}
