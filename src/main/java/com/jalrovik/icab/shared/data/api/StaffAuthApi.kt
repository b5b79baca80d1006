/*
 * Adds staff login and profile calls to the shared account calls. Staff log in with a username
 * instead of a telephone, and both login and exchangePairing return a RoleLoginResponse whose
 * StaffUser carries the role. Pairing differs from the client's: approval sends only a selected
 * number, never a QR token, and the initiator identifies itself with an identifiant.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.ApprovePairingRequest
import com.jalrovik.icab.shared.data.model.ChangePasswordRequest
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.RoleLoginResponse
import com.jalrovik.icab.shared.data.model.StaffLoginRequest
import com.jalrovik.icab.shared.data.model.StaffStartPairingRequest
import com.jalrovik.icab.shared.data.model.StaffUser
import com.jalrovik.icab.shared.data.model.StartPairingResponse

/** Staff (chauffeur, partenaire) authentication, under the prefix that the staff app sets. */
class StaffAuthApi(client: ApiClient) : AccountApi(client) {

    suspend fun login(username: String, password: String): ApiResult<RoleLoginResponse> =
        client.post<StaffLoginRequest, RoleLoginResponse>("/auth/login", StaffLoginRequest(username, password))

    /**
     * Reads the signed-in staff user's id, nom and role.
     */
    suspend fun me(): ApiResult<StaffUser> = client.get<StaffUser>("/me")

    /**
     * The new password is sent once, with no confirmation field, as nouveauPassword next to
     * ancienPassword.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String): ApiResult<GenericSuccess> =
        client.post<ChangePasswordRequest, GenericSuccess>(
            "/me/password",
            ChangePasswordRequest(currentPassword, newPassword),
        )

    /**
     * qrToken keeps its default of null, so only selectedNumber is set in the body.
     */
    suspend fun approvePairing(sessionId: String, selectedNumber: Int?): ApiResult<PairingActionResponse> =
        client.post<ApprovePairingRequest, PairingActionResponse>(
            "/auth/pairing/$sessionId/approve",
            ApprovePairingRequest(selectedNumber = selectedNumber),
        )

    suspend fun startPairing(identifiant: String): ApiResult<StartPairingResponse> =
        client.post<StaffStartPairingRequest, StartPairingResponse>(
            "/auth/pairing/start",
            StaffStartPairingRequest(identifiant),
        )

    suspend fun exchangePairing(sessionId: String): ApiResult<RoleLoginResponse> =
        client.postEmpty<RoleLoginResponse>("/auth/pairing/$sessionId/exchange")
}
