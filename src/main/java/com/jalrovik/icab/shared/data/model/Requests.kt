/*
 * Holds the JSON request bodies sent by the API classes. Property names are the JSON keys, so
 * renaming a property changes what goes over the wire. Optional fields default to null.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(val noms: String? = null, val email: String? = null, val genre: String? = null)

/**
 * StaffAuthApi.changePassword puts the current password in ancienPassword and the new one in
 * nouveauPassword.
 */
@Serializable
data class ChangePasswordRequest(val ancienPassword: String, val nouveauPassword: String)

@Serializable
data class ValidateCouponRequest(val code: String, val telephone: String)

/**
 * reduction defaults to null when the answer leaves it out.
 */
@Serializable
data class ValidateCouponResponse(val valid: Boolean, val reduction: Double? = null)

@Serializable
data class TelephoneRequest(val telephone: String)

@Serializable
data class VerifyOtpRequest(val telephone: String, val code: String)

@Serializable
data class LoginRequest(val telephone: String, val password: String)

@Serializable
data class StaffLoginRequest(val username: String, val password: String)

@Serializable
data class ResetPasswordRequest(val telephone: String, val otpCode: String, val password: String)

/**
 * Client approval may fill either field, while staff approval sets only selectedNumber.
 */
@Serializable
data class ApprovePairingRequest(val selectedNumber: Int? = null, val qrToken: String? = null)

@Serializable
data class StaffStartPairingRequest(val identifiant: String)

/**
 * Only latitude and longitude are required; accuracy, heading and speed default to null.
 */
@Serializable
data class PositionReportRequest(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double? = null,
    val heading: Double? = null,
    val speed: Double? = null,
)

@Serializable
data class CancelCourseRequest(val raison: String? = null)

@Serializable
data class CompleteCourseRequest(val endDateTime: String? = null)

@Serializable
data class ModePaiementRequest(val modePaiement: String)

@Serializable
data class InstallRegisterRequest(
    val deviceId: String,
    val platform: String,
    val telephone: String? = null,
    val appVersion: String,
)
