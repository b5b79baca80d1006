package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.data.model.UploadPiecePayload
import io.ktor.client.request.forms.FormBuilder

/**
 * Construit le multipart d'envoi d'une pièce :
 * `type` et `numero` en champs texte, `photoRecto` en fichier,
 * `photoVerso` en fichier seulement s'il est présent.
 */
class UploadPieceFormData(private val payload: UploadPiecePayload) : (FormBuilder) -> Unit {
    override fun invoke(formData: FormBuilder): Unit = with(formData) {
        append("type", payload.type)
        append("numero", payload.numero)
        appendFile("photoRecto", payload.photoRecto)
        // A null verso adds no part at all, so the form then holds only three parts.
        payload.photoVerso?.let { appendFile("photoVerso", it) }
    }
}
