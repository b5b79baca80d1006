package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.ChangePasswordRequest
import com.jalrovik.icab.shared.data.model.ClientUser
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.ProfilePhotoResponse
import com.jalrovik.icab.shared.data.model.UpdateProfileRequest
import com.jalrovik.icab.shared.data.model.UploadPiecePayload

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.readBytes
import io.ktor.http.isSuccess

import java.io.IOException

import kotlinx.coroutines.CancellationException

/**
 * Client typé de l'espace client sur le backend iCab.
 *
 * - [getMe] : lecture du profil courant (`GET /me`).
 * - [updateMe] : mise à jour du profil (`PATCH /me`).
 * - [changePassword] : demande de changement de mot de passe
 *   (`POST /me/password`).
 * - [uploadPiece] : envoi d'une pièce justificative (`POST /me/piece`).
 * - [uploadProfilePhoto] : envoi de la photo de profil (`POST /me/photo`).
 *
 * Les erreurs réseau, HTTP ou de sérialisation sont converties en [AppError]
 * par [ApiClient] : aucune exception ne remonte dans l'UI, hors annulation.
 */
class ClientApi(private val client: ApiClient) {

    /** `GET /me` — récupère le profil du client connecté. */
    suspend fun getMe(): ApiResult<ClientUser> = client.get<ClientUser>(path = "/me")

    /**
     * Télécharge un fichier (pièce justificative) via la route `/resource`
     * du backend, la clé [resourcePath] étant passée en paramètre `url`.
     * Renvoie les octets pour aperçu/partage.
     */
    suspend fun fetchResource(resourcePath: String): ApiResult<ByteArray> = try {
        // The raw bytes are read directly from httpClient instead of the typed ApiClient calls, so
        // error mapping to AppError has to be done here.
        val response = client.httpClient.get(ApiConfig.baseUrl + "/resource") {
            // The key is sent as the query value "url", so slashes or other special characters in
            // it are URL-encoded.
            parameter("url", resourcePath)
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(response.readBytes())
        } else {
            // A non-2xx status becomes a Server failure that carries the code, for example 404
            // gives "Aperçu indisponible (HTTP 404)".
            ApiResult.Failure(AppError.Server("Aperçu indisponible (HTTP ${response.status.value})"))
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: IOException) {
        // IOException must stay caught before Throwable; otherwise connection failures would be
        // reported as server errors.
        ApiResult.Failure(AppError.Network())
    } catch (error: Throwable) {
        // Any other failure uses its message, or a fixed preview text when the message is null.
        ApiResult.Failure(AppError.Server(error.message ?: "Erreur de chargement de l'aperçu"))
    }

    /** `PATCH /me` — mise à jour du profil. Renvoie le [ClientUser] à jour. */
    suspend fun updateMe(request: UpdateProfileRequest): ApiResult<ClientUser> =
        client.patch<UpdateProfileRequest, ClientUser>(path = "/me", body = request)

    /** `POST /me/password` — demande le changement ancien → nouveau mot de passe. */
    suspend fun changePassword(
        ancienPassword: String,
        nouveauPassword: String,
    ): ApiResult<GenericSuccess> =
        client.post<ChangePasswordRequest, GenericSuccess>(
            path = "/me/password",
            body = ChangePasswordRequest(
                ancienPassword = ancienPassword,
                nouveauPassword = nouveauPassword,
            ),
        )

    /** `POST /me/photo` — dépose/remplace la photo de profil. */
    suspend fun uploadProfilePhoto(photo: FileBytes): ApiResult<ProfilePhotoResponse> =
        client.postMultipart<ProfilePhotoResponse>(
            path = "/me/photo",
            buildForm = UploadProfilePhotoFormData(photo),
        )

    /** `POST /me/piece` — dépose une pièce justificative. */
    suspend fun uploadPiece(payload: UploadPiecePayload): ApiResult<GenericSuccess> =
        client.postMultipart<GenericSuccess>(
            path = "/me/piece",
            buildForm = UploadPieceFormData(payload),
        )
}
