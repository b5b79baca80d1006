package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.generateUuid
import com.jalrovik.icab.shared.data.api.InstallApi
import com.jalrovik.icab.shared.data.model.InstallRegisterResponse
import com.jalrovik.icab.shared.data.storage.SecureStorage

/**
 * Identifie l'installation et l'enregistre auprès du backend.
 * L'identifiant d'installation est stable entre les lancements (généré une
 * fois puis persisté via [SecureStorage]).
 */
class InstallRepository(
    private val api: InstallApi,
    private val storage: SecureStorage
) {

    /** Récupère ou génère l'identifiant stable de cette installation. */
    fun getOrCreateDeviceId(): String {
        // A blank stored value counts as absent and gets replaced, so callers never receive an
        // empty id.
        storage.getString(KEY_DEVICE_ID)?.takeIf { it.isNotBlank() }?.let { return it }
        val deviceId = generateUuid()
        // Persisted before returning, so every later call returns this same id.
        storage.putString(KEY_DEVICE_ID, deviceId)
        return deviceId
    }

    /** Enregistre (ou met à jour) cette installation auprès du backend. */
    suspend fun registerInstall(
        platform: String,
        telephone: String?,
        appVersion: String
    ): ApiResult<InstallRegisterResponse> =
        api.register(
            deviceId = getOrCreateDeviceId(),
            platform = platform,
            telephone = telephone,
            appVersion = appVersion
        )

    companion object {
        // Changing this key would leave the stored id unread, and the installation would register
        // under a new one.
        private const val KEY_DEVICE_ID = "install_device_id"
    }
}
