package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.data.model.FileBytes
import io.ktor.client.request.forms.FormBuilder

/** Construit le multipart d'envoi de la photo de profil (champ `photo`). */
class UploadProfilePhotoFormData(private val photo: FileBytes) : (FormBuilder) -> Unit {
    /**
     * A single part named `photo`; no text fields are sent with it.
     */
    override fun invoke(formData: FormBuilder) = with(formData) { appendFile("photo", photo) }
}
