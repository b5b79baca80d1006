/*
 * Wraps AuthApi for OTP, password login, registration, password reset and device pairing, and
 * writes to SessionManager at four points: verifyOtp stores the OTP token, login and
 * exchangePairing store the JWT with the user, and logout clears the session. Every other method
 * returns the API result untouched and leaves the session as it was.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.LoginResponse
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.OtpVerifyResponse
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.PendingPairingResponse
import com.jalrovik.icab.shared.data.model.PollPairingResponse
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.data.model.RegisterResponse
import com.jalrovik.icab.shared.data.model.StartPairingResponse
import com.jalrovik.icab.shared.data.storage.SessionManager

/**
 * Auth + session + pairing.
 */
class AuthRepository(
    private val api: AuthApi,
    private val session: SessionManager,
) {
    suspend fun sendOtp(phone: String): ApiResult<OtpSendResponse> = api.sendOtp(phone)

    /**
     * The token from a successful verification is kept through storeOtpToken, and the response
     * still goes back to the caller.
     */
    suspend fun verifyOtp(phone: String, code: String): ApiResult<OtpVerifyResponse> =
        api.verifyOtp(phone, code).onSuccess { session.storeOtpToken(it.token) }

    /**
     * No part of the response reaches the session.
     */
    suspend fun register(payload: RegisterPayload): ApiResult<RegisterResponse> =
        api.register(payload).onSuccess {
            // Don't log in yet.
        }

    /**
     * The JWT and the user are persisted together in one session.login call, the same call
     * exchangePairing makes.
     */
    suspend fun login(telephone: String, password: String): ApiResult<LoginResponse> =
        api.login(telephone, password).onSuccess {
            session.login(jwt = it.token, user = it.user)
        }

    /**
     * The local session is cleared after the server call returns, whatever its outcome, so a
     * failed server logout still signs the device out locally; map { } turns the response into
     * Unit.
     */
    suspend fun logout(): ApiResult<Unit> {
        val result = api.logout()
        session.logout()
        return result.map { }
    }

    suspend fun requestPasswordReset(telephone: String): ApiResult<OtpSendResponse> =
        api.requestPasswordReset(telephone)

    suspend fun resetPassword(telephone: String, otpCode: String, password: String): ApiResult<GenericSuccess> =
        api.resetPassword(telephone, otpCode, password)

    // ── Pairing ─────────────────────────────────────────────────────────
    suspend fun getPendingPairing(): ApiResult<PendingPairingResponse> = api.getPendingPairing()

    /**
     * selectedNumber and qrToken are optional and passed through as given, null included.
     */
    suspend fun approvePairing(
        sessionId: String,
        selectedNumber: Int? = null,
        qrToken: String? = null,
    ): ApiResult<PairingActionResponse> = api.approvePairing(sessionId, selectedNumber, qrToken)

    suspend fun rejectPairing(sessionId: String): ApiResult<PairingActionResponse> =
        api.rejectPairing(sessionId)

    suspend fun startPairing(telephone: String): ApiResult<StartPairingResponse> =
        api.startPairing(telephone)

    suspend fun pollPairing(sessionId: String): ApiResult<PollPairingResponse> =
        api.pollPairing(sessionId)

    /** Échange de la session de pairing ; persiste le JWT. */
    suspend fun exchangePairing(sessionId: String): ApiResult<LoginResponse> =
        api.exchangePairing(sessionId).onSuccess { session.login(jwt = it.token, user = it.user) }
}
