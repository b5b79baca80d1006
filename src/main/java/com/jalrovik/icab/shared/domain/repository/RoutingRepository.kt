package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.RoutingApi
import com.jalrovik.icab.shared.data.model.RouteResult

/** Calcul d'itinéraire routier entre un point de départ et un point d'arrivée. */
class RoutingRepository(private val api: RoutingApi) {
    /**
     * Departure comes before arrival, latitude before longitude. Swapping the pairs computes the
     * reverse route.
     */
    suspend fun route(
        departLat: Double,
        departLng: Double,
        arriveeLat: Double,
        arriveeLng: Double
    ): ApiResult<RouteResult> = api.route(departLat, departLng, arriveeLat, arriveeLng)
}
