/*
 * Wraps the staff authentication API and keeps the local staff session in step with its results.
 * Login and pairing exchange store the returned token and user only on success. refreshMe replaces
 * just the stored user, and logout clears the local session whatever the network outcome. Password
 * change, password reset and every pairing step other than the exchange pass the API result
 * through without touching the session.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.StaffAuthApi
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.PendingPairingResponse
import com.jalrovik.icab.shared.data.model.PollPairingResponse
import com.jalrovik.icab.shared.data.model.RoleLoginResponse
import com.jalrovik.icab.shared.data.model.StaffUser
import com.jalrovik.icab.shared.data.model.StartPairingResponse
import com.jalrovik.icab.shared.data.storage.StaffSessionManager

/**
 * Repository d'authentification du staff. Persiste la session
 * (token + profil) via [StaffSessionManager] après un login/exchange réussi.
 */
class StaffAuthRepository(private val api: StaffAuthApi, private val session: StaffSessionManager) {

    /**
     * A failed attempt never calls the session, so any existing stored session is left as it was.
     */
    suspend fun login(username: String, password: String): ApiResult<RoleLoginResponse> {
        val result = api.login(username, password)
        if (result is ApiResult.Success) session.login(result.data.token, result.data.user)
        return result
    }

    suspend fun logout(): ApiResult<Unit> {
        val result = api.logout()
        session.logout() // on déconnecte localement même si l'appel réseau a échoué
        // The Success payload is dropped for Unit, while a Failure is returned as received, so
        // callers still see the network error after the local logout.
        return when (result) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Failure -> result
        }
    }

    /**
     * Only the profile is replaced here; the stored token is untouched, and on failure the cached
     * user stays as it was.
     */
    suspend fun refreshMe(): ApiResult<StaffUser> {
        val result = api.me()
        if (result is ApiResult.Success) session.updateUser(result.data)
        return result
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): ApiResult<GenericSuccess> =
        api.changePassword(currentPassword, newPassword)

    suspend fun requestPasswordReset(telephone: String): ApiResult<OtpSendResponse> =
        api.requestPasswordReset(telephone)

    suspend fun resetPassword(telephone: String, otpCode: String, password: String): ApiResult<GenericSuccess> =
        api.resetPassword(telephone, otpCode, password)

    suspend fun getPendingPairing(): ApiResult<PendingPairingResponse> = api.getPendingPairing()

    /**
     * selectedNumber defaults to null and is forwarded to the API as is.
     */
    suspend fun approvePairing(sessionId: String, selectedNumber: Int? = null): ApiResult<PairingActionResponse> =
        api.approvePairing(sessionId, selectedNumber)

    suspend fun rejectPairing(sessionId: String): ApiResult<PairingActionResponse> = api.rejectPairing(sessionId)

    suspend fun startPairing(identifiant: String): ApiResult<StartPairingResponse> = api.startPairing(identifiant)

    suspend fun pollPairing(sessionId: String): ApiResult<PollPairingResponse> = api.pollPairing(sessionId)

    /** Échange la session d'appairage contre une session de connexion — persiste aussi le token si succès. */
    suspend fun exchangePairing(sessionId: String): ApiResult<RoleLoginResponse> {
        // Same rule as login: the token and user are persisted only on Success.
        val result = api.exchangePairing(sessionId)
        if (result is ApiResult.Success) session.login(result.data.token, result.data.user)
        return result
    }
}
