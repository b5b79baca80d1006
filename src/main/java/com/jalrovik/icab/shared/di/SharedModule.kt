/*
 * Declares the Koin dependency graph for the shared code and starts it. sharedModule registers the
 * session, HTTP, API, realtime and repository objects as singles, each resolved from its
 * constructor types through get(). initKoin wraps the given BuildInfo in its own module and loads
 * it together with the platform, shared and view-model modules. SessionManager needs SecureStorage
 * and the HTTP client needs BuildInfo, and neither is declared here, so sharedModule only resolves
 * inside that startKoin call.
 */
package com.jalrovik.icab.shared.di

import com.jalrovik.icab.shared.core.BuildInfo
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AppVersionApi
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.api.ClientApi
import com.jalrovik.icab.shared.data.api.CouponsApi
import com.jalrovik.icab.shared.data.api.CoursesApi
import com.jalrovik.icab.shared.data.api.GeocodeApi
import com.jalrovik.icab.shared.data.api.InstallApi
import com.jalrovik.icab.shared.data.api.MessagesApi
import com.jalrovik.icab.shared.data.api.RoutingApi
import com.jalrovik.icab.shared.data.api.ServicesApi
import com.jalrovik.icab.shared.data.api.VehiculesApi
import com.jalrovik.icab.shared.data.api.createApiHttpClient
import com.jalrovik.icab.shared.data.api.createExternalHttpClient
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.data.realtime.SseClient
import com.jalrovik.icab.shared.data.storage.SecureStorage
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.domain.repository.CouponRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.domain.repository.GeocodeRepository
import com.jalrovik.icab.shared.domain.repository.InstallRepository
import com.jalrovik.icab.shared.domain.repository.MessageRepository
import com.jalrovik.icab.shared.domain.repository.OtaRepository
import com.jalrovik.icab.shared.domain.repository.RoutingRepository
import com.jalrovik.icab.shared.domain.repository.ServiceRepository
import com.jalrovik.icab.shared.domain.repository.VehiculeRepository
import io.ktor.client.HttpClient
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.dsl.KoinAppDeclaration
import org.koin.dsl.module

/**
 * Koin creates each single on its first request and then reuses that one instance, so every
 * consumer shares the same session and client objects.
 */
val sharedModule = module {
    // Manager les tokens d'authentification.
    single { SessionManager(get<SecureStorage>()) }

    // Client HTTP partagé pour l'API iCab ; le token courant est lu à chaque requête.
    single<HttpClient> {
        // BuildInfo is supplied by the module that initKoin builds, and SessionManager is looked
        // up when the lambda runs rather than when the client is created.
        createApiHttpClient({ get<SessionManager>().currentToken() }, get<BuildInfo>().platform)
    }
    // The plain get() resolves the unqualified HttpClient. The external client is reachable only
    // through its named qualifier.
    single { ApiClient(get()) }

    // Client HTTP partagé pour les appels externes non authentifiés.
    single(named("externalHttpClient")) { createExternalHttpClient() }

    // APIs
    single { AuthApi(get()) }
    single { ClientApi(get()) }
    single { CoursesApi(get()) }
    single { ServicesApi(get()) }
    single { VehiculesApi(get()) }
    single { GeocodeApi(get()) }
    single { CouponsApi(get()) }
    single { MessagesApi(get()) }
    single { InstallApi(get()) }
    single { RoutingApi(get()) }
    single { AppVersionApi(get()) }

    // SSE temps réel — réconciliation avec le repository via ClientRealtime
    single { SseClient(get()) }
    // Each get() resolves the matching constructor parameter by type.
    single { ClientRealtime(get(), get(), get()) }

    // Repositories
    single { AuthRepository(get(), get()) }
    single { ClientRepository(get(), get()) }
    single { CourseRepository(get()) }
    single { ServiceRepository(get()) }
    single { VehiculeRepository(get()) }
    single { GeocodeRepository(get()) }
    single { CouponRepository(get()) }
    single { MessageRepository(get()) }
    single { InstallRepository(get(), get()) }
    single { RoutingRepository(get()) }
    single { OtaRepository(get(), get()) }
}

/**
 * startKoin can run only once per process, and a second call fails in Koin.
 */
fun initKoin(buildInfo: BuildInfo, appDeclaration: KoinAppDeclaration = {}) {
    val buildInfoModule = module { single { buildInfo } }
    startKoin {
        // This runs before the modules are loaded, so a platform caller can configure the Koin
        // application first.
        appDeclaration()
        modules(buildInfoModule, getPlatformModule(), sharedModule, viewModelModule)
    }
}
