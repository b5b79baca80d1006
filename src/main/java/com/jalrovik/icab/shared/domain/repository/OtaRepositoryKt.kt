@file:JvmName("OtaRepositoryKt")

package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.AppError

/**
 * Indique si l'erreur de vérification de mise à jour est bénigne
 * (réseau, serveur ou version introuvable).
 */
fun AppError.isBenignOtaError(): Boolean = when (this) {
    is AppError.Network,
    is AppError.Server,
    is AppError.NotFound -> true
    else -> false
}
