/*
 * Gathers the account calls that client and staff auth share: logout, password reset by OTP, and
 * the signed-in device's side of pairing. Each method builds its request body and passes the path
 * to the injected ApiClient, and ApiClient's ApiResult is returned as is. Subclasses reach the
 * same client through the protected field.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.LogoutResponse
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.PendingPairingResponse
import com.jalrovik.icab.shared.data.model.PollPairingResponse
import com.jalrovik.icab.shared.data.model.ResetPasswordRequest
import com.jalrovik.icab.shared.data.model.TelephoneRequest

/**
 * The account calls that the client ([AuthApi]) and the staff apps ([StaffAuthApi]) share: the
 * same paths, each under the API prefix in force.
 */
abstract class AccountApi(protected val client: ApiClient) {

    suspend fun logout(): ApiResult<LogoutResponse> = client.postEmpty<LogoutResponse>("/auth/logout")

    /**
     * This starts a reset by sending an OTP to the telephone; resetPassword then takes that code
     * together with the new password.
     */
    suspend fun requestPasswordReset(telephone: String): ApiResult<OtpSendResponse> =
        client.post<TelephoneRequest, OtpSendResponse>("/auth/password/forgot", TelephoneRequest(telephone))

    suspend fun resetPassword(telephone: String, otpCode: String, password: String): ApiResult<GenericSuccess> =
        client.post<ResetPasswordRequest, GenericSuccess>(
            "/auth/password/reset",
            ResetPasswordRequest(telephone, otpCode, password),
        )

    /**
     * Both fields have defaults, so an answer with no pending session decodes to a null id and an
     * empty list of numbers.
     */
    suspend fun getPendingPairing(): ApiResult<PendingPairingResponse> =
        client.get<PendingPairingResponse>("/auth/pairing/pending")

    suspend fun rejectPairing(sessionId: String): ApiResult<PairingActionResponse> =
        client.postEmpty<PairingActionResponse>("/auth/pairing/$sessionId/reject")

    /**
     * The status string is passed through exactly as the server sends it; nothing here interprets
     * it.
     */
    suspend fun pollPairing(sessionId: String): ApiResult<PollPairingResponse> =
        client.get<PollPairingResponse>("/auth/pairing/$sessionId")
}
