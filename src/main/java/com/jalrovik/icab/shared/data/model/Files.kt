/*
 * Defines plain, non-serializable classes for multipart uploads: FileBytes holds one file, and the
 * payloads combine form fields with a required recto image and an optional verso.
 */
package com.jalrovik.icab.shared.data.model

/** A file to upload: its bytes, the name the server gets and its MIME type. */
class FileBytes(val bytes: ByteArray, val filename: String, val mimeType: String)

class UploadPiecePayload(
    val type: String,
    val numero: String,
    val photoRecto: FileBytes,
    val photoVerso: FileBytes? = null,
)

/**
 * password and confirmPassword are separate fields, and nothing here compares them; otpCode is the
 * code that was sent by SMS before sign-up.
 */
class RegisterPayload(
    val noms: String,
    val telephone: String,
    val email: String? = null,
    val genre: String? = null,
    val type: String,
    val password: String,
    val confirmPassword: String,
    val pieceType: String,
    val pieceNumero: String,
    val otpCode: String,
    val pieceRecto: FileBytes,
    val pieceVerso: FileBytes? = null,
)
