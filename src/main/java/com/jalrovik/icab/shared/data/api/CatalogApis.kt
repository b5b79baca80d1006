/*
 * Wraps the catalog, geocoding, routing and installation endpoints. Each class holds the ApiClient
 * and maps its arguments onto a single request. Numbers go into query parameters as text through
 * toString, and a null value, such as a missing categorie, is passed on as null inside the query
 * map.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.GeocodeResult
import com.jalrovik.icab.shared.data.model.InstallRegisterRequest
import com.jalrovik.icab.shared.data.model.InstallRegisterResponse
import com.jalrovik.icab.shared.data.model.Message
import com.jalrovik.icab.shared.data.model.RouteResult
import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.data.model.Vehicule

/** `GET /services`, optionally of one category. */
class ServicesApi(private val client: ApiClient) {
    suspend fun list(categorie: String?): ApiResult<List<Service>> =
        client.get<List<Service>>("/services", query = mapOf("categorie" to categorie))
}

/** `GET /vehicules`, optionally of one category. */
class VehiculesApi(private val client: ApiClient) {
    suspend fun list(categorie: String?): ApiResult<List<Vehicule>> =
        client.get<List<Vehicule>>("/vehicules", query = mapOf("categorie" to categorie))
}

/** `GET /messages`. */
class MessagesApi(private val client: ApiClient) {
    suspend fun list(): ApiResult<List<Message>> = client.get<List<Message>>("/messages")
}

/** `POST /install`: registers this installation. */
class InstallApi(private val client: ApiClient) {
    /**
     * The device id, platform key, optional telephone and app version all go in one JSON body.
     */
    suspend fun register(
        deviceId: String,
        platform: String,
        telephone: String?,
        appVersion: String,
    ): ApiResult<InstallRegisterResponse> =
        client.post<InstallRegisterRequest, InstallRegisterResponse>(
            "/install",
            InstallRegisterRequest(deviceId, platform, telephone, appVersion),
        )
}

/** `GET /routing/route`: distance and geometry from the departure to the arrival. */
class RoutingApi(private val client: ApiClient) {
    /**
     * Coordinates are sent as text through Double.toString, so 13.5 becomes "13.5"; the departure
     * pair comes before the arrival pair.
     */
    suspend fun route(departLat: Double, departLng: Double, arriveeLat: Double, arriveeLng: Double): ApiResult<RouteResult> =
        client.get<RouteResult>(
            "/routing/route",
            query = mapOf(
                "departLat" to departLat.toString(),
                "departLng" to departLng.toString(),
                "arriveeLat" to arriveeLat.toString(),
                "arriveeLng" to arriveeLng.toString(),
            ),
        )
}

/** `GET /geocode/search` and `/geocode/reverse`. */
class GeocodeApi(private val client: ApiClient) {
    /**
     * limit is sent as text, so 5 becomes "5"; the query text goes under the key q.
     */
    suspend fun search(query: String, limit: Int): ApiResult<List<GeocodeResult>> =
        client.get<List<GeocodeResult>>("/geocode/search", query = mapOf("q" to query, "limit" to limit.toString()))

    /**
     * This call uses lat and lon as query keys, unlike RoutingApi's departLat style, and returns a
     * single GeocodeResult instead of a list.
     */
    suspend fun reverse(latitude: Double, longitude: Double): ApiResult<GeocodeResult> =
        client.get<GeocodeResult>(
            "/geocode/reverse",
            query = mapOf("lat" to latitude.toString(), "lon" to longitude.toString()),
        )
}
