/*
 * Fetches the latest published app release for a given platform through the shared ApiClient.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.AppRelease

/** Wrapper API pour la version applicative. */
class AppVersionApi(private val client: ApiClient) {

    /**
     * The platform string goes in as a query parameter, and the outcome comes back wrapped in
     * ApiResult.
     */
    suspend fun getLatest(platform: String): ApiResult<AppRelease> =
        client.get<AppRelease>(path = "/app-version/latest", query = mapOf("platform" to platform))
}
