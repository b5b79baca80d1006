/*
 * Sends the client's authentication calls through the shared ApiClient, adding OTP, sign-up, login
 * and both sides of pairing to AccountApi. The usual order is sendOtp, then verifyOtp, then
 * register with that OTP code. login and exchangePairing both return a LoginResponse with a token
 * and a ClientUser. Sign-up goes as multipart so that the piece images travel as files; appendFile
 * adds each file part.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.ApprovePairingRequest
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.LoginRequest
import com.jalrovik.icab.shared.data.model.LoginResponse
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.OtpVerifyResponse
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.data.model.RegisterResponse
import com.jalrovik.icab.shared.data.model.StartPairingResponse
import com.jalrovik.icab.shared.data.model.TelephoneRequest
import com.jalrovik.icab.shared.data.model.VerifyOtpRequest
import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

/** Client authentication: OTP, sign-up, login, password reset and device pairing. */
class AuthApi(client: ApiClient) : AccountApi(client) {

    suspend fun sendOtp(phone: String): ApiResult<OtpSendResponse> =
        client.post<TelephoneRequest, OtpSendResponse>("/auth/otp/send", TelephoneRequest(phone))

    suspend fun verifyOtp(phone: String, code: String): ApiResult<OtpVerifyResponse> =
        client.post<VerifyOtpRequest, OtpVerifyResponse>("/auth/otp/verify", VerifyOtpRequest(phone, code))

    /**
     * The form content comes from RegisterFormBlock(payload), which is passed to postMultipart as
     * buildForm.
     */
    suspend fun register(payload: RegisterPayload): ApiResult<RegisterResponse> =
        client.postMultipart<RegisterResponse>(path = "/auth/register", buildForm = RegisterFormBlock(payload))

    suspend fun login(telephone: String, password: String): ApiResult<LoginResponse> =
        client.post<LoginRequest, LoginResponse>("/auth/login", LoginRequest(telephone, password))

    /**
     * The approving device sends either the number picked from getPendingPairing's list or the
     * initiator's qrToken; both are nullable and are sent as given.
     */
    suspend fun approvePairing(
        sessionId: String,
        selectedNumber: Int?,
        qrToken: String?,
    ): ApiResult<PairingActionResponse> =
        client.post<ApprovePairingRequest, PairingActionResponse>(
            "/auth/pairing/$sessionId/approve",
            ApprovePairingRequest(selectedNumber, qrToken),
        )

    /**
     * The initiator gets a session id, a number to match and a qrToken; it can then follow the
     * session with pollPairing and call exchangePairing to obtain a LoginResponse.
     */
    suspend fun startPairing(telephone: String): ApiResult<StartPairingResponse> =
        client.post<TelephoneRequest, StartPairingResponse>("/auth/pairing/start", TelephoneRequest(telephone))

    suspend fun exchangePairing(sessionId: String): ApiResult<LoginResponse> =
        client.postEmpty<LoginResponse>("/auth/pairing/$sessionId/exchange")
}

fun FormBuilder.appendFile(key: String, file: FileBytes) {
    // Headers are built for each part, so every file carries its own name and type.
    val headers = Headers.build {
        // The filename header makes the server receive this part as a file upload.
        append(HttpHeaders.ContentDisposition, "filename=\"${file.filename}\"")
        // The MIME type is used exactly as FileBytes gives it, for example image/png for
        // recto.png.
        append(HttpHeaders.ContentType, file.mimeType)
    }
    append(key, file.bytes, headers)
}
