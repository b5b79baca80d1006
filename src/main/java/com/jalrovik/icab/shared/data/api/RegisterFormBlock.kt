/*
 * Writes a RegisterPayload into a multipart form as text fields plus identity-document files,
 * usable wherever a (FormBuilder) -> Unit block is expected.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.data.model.RegisterPayload

import io.ktor.client.request.forms.FormBuilder

class RegisterFormBlock(private val payload: RegisterPayload) : (FormBuilder) -> Unit {
    override fun invoke(formData: FormBuilder) {
        formData.append("noms", payload.noms)
        formData.append("telephone", payload.telephone)
        // Email and genre are left out of the form entirely when null, instead of being sent
        // empty.
        payload.email?.let { formData.append("email", it) }
        payload.genre?.let { formData.append("genre", it) }
        formData.append("type", payload.type)
        formData.append("password", payload.password)
        formData.append("confirmPassword", payload.confirmPassword)
        formData.append("pieceType", payload.pieceType)
        formData.append("pieceNumero", payload.pieceNumero)
        formData.append("otpCode", payload.otpCode)
        // The recto file is always attached; the verso is added only when the payload has one.
        formData.appendFile("pieceRecto", payload.pieceRecto)
        payload.pieceVerso?.let { formData.appendFile("pieceVerso", it) }
    }
}
