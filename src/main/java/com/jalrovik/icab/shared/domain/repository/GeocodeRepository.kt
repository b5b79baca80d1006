/*
 * Turns geocoding API results into Lieu values, for text search and for reverse lookup from
 * coordinates. Both methods only map the success value of the ApiResult, and nom is display_name
 * up to its first comma, trimmed: "A, B" gives "A".
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.GeocodeApi
import com.jalrovik.icab.shared.data.model.Lieu

class GeocodeRepository(private val api: GeocodeApi) {

    /**
     * Entries whose lat or lon does not parse as a Double are dropped, so the list may be shorter
     * than limit, or empty.
     */
    suspend fun search(query: String, limit: Int = 5): ApiResult<List<Lieu>> =
        api.search(query, limit).map { results ->
            results.mapNotNull { r ->
                val lat = r.lat.toDoubleOrNull()
                val lng = r.lon.toDoubleOrNull()
                if (lat == null || lng == null) null
                else Lieu(
                    nom = r.display_name.substringBefore(",").trim(),
                    latitude = lat,
                    longitude = lng,
                    displayName = r.display_name
                )
            }
        }

    /**
     * If the response coordinates do not parse, the requested ones are kept instead.
     */
    suspend fun reverse(latitude: Double, longitude: Double): ApiResult<Lieu> =
        api.reverse(latitude, longitude).map { r ->
            Lieu(
                nom = r.display_name.substringBefore(",").trim(),
                latitude = r.lat.toDoubleOrNull() ?: latitude,
                longitude = r.lon.toDoubleOrNull() ?: longitude,
                displayName = r.display_name
            )
        }
}
