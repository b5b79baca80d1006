/*
 * Registers the app's view models with Koin so that screens can get them already wired to their
 * repositories, session manager and realtime clients. Each `get<T>()` call resolves its dependency
 * from whatever other Koin modules are loaded, so startup fails if any of those types is not
 * declared. `single` entries give one shared instance for the life of the Koin container, so its
 * state survives across screens. `factory` entries build a new instance on every request, so each
 * screen starts from empty state.
 */
package com.jalrovik.icab.shared.di

import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.data.realtime.SseClient
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.domain.repository.CouponRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.domain.repository.GeocodeRepository
import com.jalrovik.icab.shared.domain.repository.MessageRepository
import com.jalrovik.icab.shared.domain.repository.OtaRepository
import com.jalrovik.icab.shared.domain.repository.RoutingRepository
import com.jalrovik.icab.shared.domain.repository.ServiceRepository
import com.jalrovik.icab.shared.domain.repository.VehiculeRepository
import com.jalrovik.icab.shared.presentation.auth.LoginViewModel
import com.jalrovik.icab.shared.presentation.auth.PairingInitiatorViewModel
import com.jalrovik.icab.shared.presentation.auth.PairingListenerViewModel
import com.jalrovik.icab.shared.presentation.auth.PasswordResetViewModel
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel
import com.jalrovik.icab.shared.presentation.courses.CourseDetailViewModel
import com.jalrovik.icab.shared.presentation.courses.CoursesListViewModel
import com.jalrovik.icab.shared.presentation.home.HomeTrackingViewModel
import com.jalrovik.icab.shared.presentation.messages.MessagesViewModel
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingViewModel
import com.jalrovik.icab.shared.presentation.ota.OtaViewModel
import com.jalrovik.icab.shared.presentation.piece.PieceViewModel
import org.koin.dsl.module

/**
 * Module ViewModel — `get()` injecte automatiquement les dépendances
 * déclarées dans les autres modules Koin.
 */
val viewModelModule = module {

    // ── Onboarding ──
    single { OnboardingViewModel(get<AuthRepository>(), get<ClientRepository>(), get<SessionManager>()) }

    // ── Authentification ──
    factory { LoginViewModel(get<AuthRepository>()) }
    // Declared as a factory, so leaving and reopening the reset flow yields a new view model and
    // none of the previous attempt's input or result carries over.
    factory { PasswordResetViewModel(get<AuthRepository>()) }

    // ── Appairage ──
    factory { PairingInitiatorViewModel(get<AuthRepository>()) }
    // Unlike the initiator above, the listener is a single, so every caller shares one instance
    // and whatever pairing state it holds stays alive between screens.
    single { PairingListenerViewModel(get<AuthRepository>(), get<SessionManager>()) }

    // ── Réservation ──
    single { BookingViewModel(get<ServiceRepository>(), get<VehiculeRepository>(), get<CourseRepository>(), get<GeocodeRepository>(), get<CouponRepository>(), get<AuthRepository>(), get<RoutingRepository>(), get<SessionManager>()) }

    // ── Historique des courses ──
    factory { CoursesListViewModel(get<CourseRepository>(), get<ClientRealtime>()) }
    // Declared as a factory, so each detail screen gets its own view model. It takes `SseClient`
    // where the list view model takes `ClientRealtime`.
    factory { CourseDetailViewModel(get<CourseRepository>(), get<SseClient>()) }

    // ── Accueil + suivi temps réel ──
    single { HomeTrackingViewModel(get<CourseRepository>(), get<ClientRealtime>()) }

    // ── Messagerie ──
    factory { MessagesViewModel(get<MessageRepository>()) }

    // ── Pièces ──
    factory { PieceViewModel(get<ClientRepository>()) }

    // ── OTA ──
    single { OtaViewModel(get<OtaRepository>()) }
}
