package com.jalrovik.icab.shared.di

import com.jalrovik.icab.shared.core.BuildInfo
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AppVersionApi
import com.jalrovik.icab.shared.data.api.ChauffeurApi
import com.jalrovik.icab.shared.data.api.PartenaireApi
import com.jalrovik.icab.shared.data.api.StaffAuthApi
import com.jalrovik.icab.shared.data.api.createApiHttpClient
import com.jalrovik.icab.shared.data.api.createExternalHttpClient
import com.jalrovik.icab.shared.data.realtime.SseClient
import com.jalrovik.icab.shared.data.realtime.StaffRealtime
import com.jalrovik.icab.shared.data.storage.SecureStorage
import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.domain.repository.ChauffeurRepository
import com.jalrovik.icab.shared.domain.repository.OtaRepository
import com.jalrovik.icab.shared.domain.repository.PartenaireRepository
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import com.jalrovik.icab.shared.presentation.ota.OtaViewModel
import com.jalrovik.icab.shared.presentation.staff.ChauffeurCourseDetailViewModel
import com.jalrovik.icab.shared.presentation.staff.ChauffeurCoursesViewModel
import com.jalrovik.icab.shared.presentation.staff.ChauffeurDashboardViewModel
import com.jalrovik.icab.shared.presentation.staff.PartenaireDashboardViewModel
import com.jalrovik.icab.shared.presentation.staff.PartenaireVehiculesViewModel
import com.jalrovik.icab.shared.presentation.staff.RoleLoginViewModel
import com.jalrovik.icab.shared.presentation.staff.StaffPairingInitiatorViewModel
import com.jalrovik.icab.shared.presentation.staff.StaffPairingListenerViewModel
import com.jalrovik.icab.shared.presentation.staff.StaffProfileViewModel

import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Core Koin module pour les applications STAFF.
 *
 * Contient le socle commun (session, API client, auth, temps réel) + le module
 * OTA. Les modules métier sont fournis par `roleModule`, passé par l'app à
 * [initStaffKoin].
 */
val staffCoreModule = module {
    // Session
    single { StaffSessionManager(get<SecureStorage>()) }
    // Client API : le jeton de session courant est lu à chaque requête.
    single { createApiHttpClient({ get<StaffSessionManager>().currentToken() }, platformKey = get<BuildInfo>().platform) }
    // The external client carries a qualifier, so this unqualified get() always resolves the
    // client that sends the session token.
    single { ApiClient(get()) }
    // Client externe, sans jeton de session.
    single(named("externalHttpClient")) { createExternalHttpClient() }

    // Auth
    single { StaffAuthApi(get()) }
    single { StaffAuthRepository(get(), get()) }

    // Temps réel (SSE)
    single { SseClient(get()) }
    single { StaffRealtime(get(), get()) }

    // OTA
    single { AppVersionApi(get()) }
    single { OtaRepository(get(), get()) }
    // A single instance, so all callers observe the same OTA state.
    single { OtaViewModel(get()) }

    // ViewModels de l'auth
    factory { RoleLoginViewModel(get()) }
    factory { StaffProfileViewModel(get(), get()) }
    factory { StaffPairingInitiatorViewModel(get()) }
    // Declared single, unlike the other auth view models, so every caller shares one listener
    // instance and its state.
    single { StaffPairingListenerViewModel(get(), get()) }
}

/**
 * Module métier Chauffeur. Ne crée pas ApiClient/SessionManager
 * (déjà fournis par staffCoreModule).
 */
val chauffeurModule = module {
    single { ChauffeurApi(get()) }
    single { ChauffeurRepository(get()) }
    single { ChauffeurDashboardViewModel(get()) }
    // Factories give each request a fresh view model, while the dashboard above is shared.
    factory { ChauffeurCoursesViewModel(get()) }
    factory { ChauffeurCourseDetailViewModel(get()) }
}

// Module métier Partenaire.
val partenaireModule = module {
    single { PartenaireApi(get()) }
    single { PartenaireRepository(get()) }
    single { PartenaireDashboardViewModel(get()) }
    single { PartenaireVehiculesViewModel(get()) }
}

/**
 * Kickoff Koin commun des apps STAFF : enregistre le [BuildInfo] fourni, puis
 * [platformModule], [staffCoreModule] et le [roleModule] spécifique à l'app.
 *
 * `appDeclaration` est appliquée dans le `startKoin {}` avant le chargement
 * des modules.
 */
fun initStaffKoin(
    buildInfo: BuildInfo,
    roleModule: Module,
    appDeclaration: KoinApplication.() -> Unit = {},
) {
    // BuildInfo is wrapped in its own module so that get<BuildInfo>() in staffCoreModule resolves
    // to the instance passed in here.
    val buildInfoModule = module { single<BuildInfo> { buildInfo } }
    startKoin {
        // Runs before modules() in the same block, so whatever the app configures is already in
        // place when the modules are loaded.
        appDeclaration()
        // The role module declares only its own types and resolves ApiClient from staffCoreModule,
        // so both must be loaded together.
        modules(buildInfoModule, getPlatformModule(), staffCoreModule, roleModule)
    }
}
