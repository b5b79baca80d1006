package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.data.model.AppRelease

/** Décision de mise à jour de l'application. */
sealed class UpdateDecision {
    /** Le client est à jour. */
    object UpToDate : UpdateDecision()
    /** Mise à jour disponible mais optionnelle. */
    data class Available(val release: AppRelease) : UpdateDecision()
    /** Mise à jour obligatoire. */
    data class Mandatory(val release: AppRelease) : UpdateDecision()
}
