package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.ClientApi
import com.jalrovik.icab.shared.data.model.ClientUser
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.ProfilePhotoResponse
import com.jalrovik.icab.shared.data.model.UpdateProfileRequest
import com.jalrovik.icab.shared.data.model.UploadPiecePayload
import com.jalrovik.icab.shared.data.storage.SessionManager

/**
 * Each profile-changing call writes the user returned by the server into the session, so the
 * cached copy matches the server.
 */
class ClientRepository(
    private val api: ClientApi,
    private val session: SessionManager,
) {
    suspend fun getProfile(): ApiResult<ClientUser> {
        val result = api.getMe()
        // The stored user changes only on success. A failure leaves the cached copy untouched.
        if (result is ApiResult.Success) session.updateUser(result.data)
        return result
    }

    /**
     * Verifies the stored token is still accepted by the server. Returns `true`
     * if the session is valid AND the account is active.
     *
     * - Success + active status (or no status) → refresh stored user, return `true`.
     * - Success + any other status → log out and return `false`.
     * - Failure → return `false` without clearing.
     */
    suspend fun validateSession(): Boolean = when (val result = api.getMe()) {
        is ApiResult.Success -> when (result.data.statut) {
            // Active or missing field — keep the session.
            null, "__ACTIVE__" -> { session.updateUser(result.data); true }
            else -> { session.logout(); false }
        }
        is ApiResult.Failure -> false
    }

    suspend fun updateProfile(
        noms: String? = null,
        email: String? = null,
        genre: String? = null,
    ): ApiResult<ClientUser> {
        val result = api.updateMe(UpdateProfileRequest(noms = noms, email = email, genre = genre))
        if (result is ApiResult.Success) session.updateUser(result.data)
        return result
    }

    /**
     * The session is not touched here, so the cached user stays as it is.
     */
    suspend fun changePassword(
        ancienPassword: String,
        nouveauPassword: String,
    ): ApiResult<GenericSuccess> =
        api.changePassword(ancienPassword, nouveauPassword)

    /**
     * Fetches a binary resource (image) from the API at [resourcePath].
     * Returns `null` on failure.
     */
    suspend fun loadPieceImage(resourcePath: String): ByteArray? {
        // Any failure collapses to null, and the error detail is dropped.
        return when (val result = api.fetchResource(resourcePath)) {
            is ApiResult.Success -> result.data
            is ApiResult.Failure -> null
        }
    }

    /**
     * Uploads the client's identity document and refreshes the cached user
     * profile.
     */
    suspend fun uploadPiece(payload: UploadPiecePayload): ApiResult<ClientUser> {
        // On success this returns the /me refresh result, not the upload response, so a failed
        // refresh reports Failure even though the upload went through. Failure is rebuilt to
        // change its type parameter.
        return when (val result = api.uploadPiece(payload)) {
            is ApiResult.Success -> {
                // Refresh the cached user from /me
                val profile = api.getMe()
                if (profile is ApiResult.Success) session.updateUser(profile.data)
                profile
            }
            is ApiResult.Failure -> ApiResult.Failure(result.error)
        }
    }

    /**
     * Uploads a fresh profile photo and refreshes the cached user record.
     */
    suspend fun uploadProfilePhoto(photo: FileBytes): ApiResult<ProfilePhotoResponse> {
        // The upload outcome is returned whatever happens to the refresh. A failed /me leaves the
        // cached user stale without reporting it.
        val upload = api.uploadProfilePhoto(photo)
        if (upload is ApiResult.Success) {
            val refreshed = api.getMe()
            if (refreshed is ApiResult.Success) session.updateUser(refreshed.data)
        }
        return upload
    }
}
