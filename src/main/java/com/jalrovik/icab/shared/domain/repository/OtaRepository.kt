package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.BuildInfo
import com.jalrovik.icab.shared.data.api.AppVersionApi
import com.jalrovik.icab.shared.data.model.AppRelease

/**
 * Comparaison du code de version locale à la dernière version publiée
 * pour la plateforme courante.
 */
class OtaRepository(
    private val api: AppVersionApi,
    private val buildInfo: BuildInfo
) {
    /**
     * Only a success is turned into a decision. Errors from getLatest pass through untouched.
     */
    suspend fun checkForUpdate(): ApiResult<UpdateDecision> =
        api.getLatest(buildInfo.platform).map { release ->
            decide(release)
        }

    private fun decide(release: AppRelease): UpdateDecision {
        val current = buildInfo.versionCode
        return when {
            // Checked first: a build at or above the published version is never asked to update,
            // whatever mandatory says.
            current >= release.versionCode -> UpdateDecision.UpToDate
            // Version plus ancienne que la version minimale supportée : mise à
            // jour obligatoire, même si la version publiée n'est pas marquée obligatoire.
            current < release.minSupportedVersionCode -> UpdateDecision.Mandatory(release)
            // Reached only when the build is older than the release but not below the minimum
            // supported code.
            release.mandatory -> UpdateDecision.Mandatory(release)
            else -> UpdateDecision.Available(release)
        }
    }
}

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
