/*
 * Holds the serializable auth answers: users, login tokens, OTP and pairing results, and
 * acknowledgements that carry only a message. Fields with defaults may be missing from the JSON;
 * any field without a default must be present, or kotlinx.serialization fails to decode.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ClientUser(
    val id: String,
    val noms: String,
    val telephone: String,
    val email: String? = null,
    val genre: String? = null,
    val statut: String? = null,
    /** Resource keys, read back through `/resource`. */
    val photo: String? = null,
    val pieceRecto: String? = null,
    val pieceVerso: String? = null,
)

@Serializable
data class StaffUser(val id: String, val nom: String, val role: String)

/**
 * Client login and client pairing exchange both decode into this token together with the full
 * ClientUser.
 */
@Serializable
data class LoginResponse(val token: String, val user: ClientUser)

@Serializable
data class RoleLoginResponse(val token: String, val user: StaffUser)

/**
 * This token is later sent in the X-Otp-Token header when CoursesApi.create books a course.
 */
@Serializable
data class OtpVerifyResponse(val token: String)

@Serializable
data class ProfilePhotoResponse(val photo: String)

/** The initiator's pairing session: its [number] is shown among decoys to the signed-in device. */
@Serializable
data class StartPairingResponse(val sessionId: String, val number: Int, val qrToken: String)

/**
 * Both fields have defaults, so an empty answer means no pending session and no numbers.
 */
@Serializable
data class PendingPairingResponse(val sessionId: String? = null, val numbers: List<Int> = emptyList())

@Serializable
data class PollPairingResponse(val status: String)

@Serializable
data class GenericSuccess(val message: String? = null)

@Serializable
data class LogoutResponse(val message: String? = null)

@Serializable
data class OtpSendResponse(val message: String? = null)

@Serializable
data class RegisterResponse(val message: String? = null)

@Serializable
data class PairingActionResponse(val status: String? = null)

@Serializable
data class InstallRegisterResponse(val message: String? = null)
