/*
 * Gives every test class one in-process backend and store, shared for the whole run, and helpers
 * that start the client or staff Koin module against it. A test starts a module, drives
 * repositories and view models taken from the global Koin context, and reads or changes StubStore
 * directly to prepare data or check results. stopModule stops Koin after each test so the next one
 * can start it again. The await, ok and failure helpers turn states and ApiResult values into
 * assertions.
 */
package com.jalrovik.icab.shared

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.BuildInfo
import com.jalrovik.icab.shared.data.api.ApiConfig
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.HeureCourse
import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.data.model.LieuCourse
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.di.initKoin
import com.jalrovik.icab.shared.di.initStaffKoin
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.presentation.BaseUiState
import com.jalrovik.icab.stubs.StubStore
import com.jalrovik.icab.stubs.startBackendStub
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertNull
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.module.Module

/** The stand-in backend, started once in-process on a free loopback port, and the module's start. */
abstract class BackendTest {
    /**
     * Held in the companion, the store and server are created once per JVM and shared by every
     * test, so data one test writes is still there for the next.
     */
    companion object {
        val store = StubStore()
        /**
         * Port 0 lets the system pick a free port; the real one is read back below from the
         * resolved connectors, inside runBlocking because that call suspends.
         */
        private val server = startBackendStub(0, store = store)
        val baseUrl = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }
        const val PASSWORD = "secret123"
    }

    /** Starts the client module against the stand-in, signed out. */
    fun startClient(versionCode: Int = 4) {
        // The URL and prefix are set before initKoin so the module's calls go to this backend
        // under the client prefix.
        ApiConfig.overrideBaseUrl(baseUrl)
        ApiConfig.overridePrefix("/api/client")
        initKoin(BuildInfo("desktop", versionCode))
        // Logging out clears any session an earlier test left in storage, since a new
        // SessionManager restores the stored one.
        get<SessionManager>().logout()
    }

    /** Starts a staff app with [roleModule] against the stand-in, signed out. */
    fun startStaff(roleModule: Module) {
        ApiConfig.overrideBaseUrl(baseUrl)
        ApiConfig.overridePrefix("/api/staff")
        initStaffKoin(BuildInfo("desktop", 4), roleModule)
        get<StaffSessionManager>().logout()
    }

    @AfterEach
    fun stopModule() = stopKoin()

    /**
     * Reads the instance from the global context that initKoin or initStaffKoin started; with no
     * module running the call throws.
     */
    inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    /**
     * A random seven-digit suffix gives each sign-up its own number, so accounts and OTPs in the
     * shared store stay apart.
     */
    fun newTelephone() = "+2279" + (1_000_000..9_999_999).random()

    /**
     * The bytes are the name plus three more, so piece("recto") holds 8 bytes, the Content-Length
     * the multipart test expects.
     */
    fun piece(name: String) = FileBytes(name.toByteArray() + byteArrayOf(0, 1, 2), "$name.png", "image/png")

    /** The OTP that the stand-in sent to [telephone] (its console is the SMS). */
    fun otpOf(telephone: String): String = store.otps.getValue(telephone)

    fun registerPayload(telephone: String, otp: String, noms: String = "Awa Client") = RegisterPayload(
        noms, telephone, "awa@example.org", "F", "PARTICULIER", PASSWORD, PASSWORD, "CNI", "NE-42",
        otp, piece("recto"), piece("verso"),
    )

    /** Signs a new client up and in through AuthRepository; returns its telephone and OTP token. */
    fun signUp(): Pair<String, String> = runBlocking {
        // Each step needs the one before: the OTP is read from the store after sendOtp, verifyOtp
        // returns the token, and register comes before login; ok throws on any failure.
        val auth = get<AuthRepository>()
        val telephone = newTelephone()
        auth.sendOtp(telephone).ok()
        val otp = otpOf(telephone)
        val token = auth.verifyOtp(telephone, otp).ok().token
        auth.register(registerPayload(telephone, otp)).ok()
        auth.login(telephone, PASSWORD).ok()
        telephone to token
    }

    /** A new OTP token for [telephone], as before a booking. */
    fun otpToken(telephone: String): String = runBlocking {
        val auth = get<AuthRepository>()
        auth.sendOtp(telephone).ok()
        auth.verifyOtp(telephone, otpOf(telephone)).ok().token
    }

    fun trip(serviceId: String = "srv-ville") = CreateCourseRequest(
        serviceId, "2026-12-20T08:00:00Z", HeureCourse("2026-12-20T08:00:00Z"),
        LieuCourse(Lieu(nom = "Grand Marché", latitude = 13.5137, longitude = 2.1098), Lieu(nom = "Aéroport", latitude = 13.4815, longitude = 2.1836)),
    )

    /** Books a course for the signed-in client; returns its id. */
    fun book(telephone: String): String = runBlocking {
        get<CourseRepository>().createCourse(otpToken(telephone), trip()).ok().id
    }

    /** Waits ([millis] at most) for a state that matches, failing on the first error shown. */
    fun <S : BaseUiState> StateFlow<S>.await(millis: Long = 10_000, predicate: (S) -> Boolean): S = runBlocking {
        // Waiting for an error as well as the predicate ends the wait as soon as a call fails, and
        // assertNull then fails the test with that error rather than a timeout.
        withTimeout(millis) { first { it.error != null || predicate(it) } }.also { assertNull(it.error) }
    }

    fun <T> ApiResult<T>.ok(): T = when (this) {
        is ApiResult.Success -> data
        is ApiResult.Failure -> throw AssertionError("expected success, got $error")
    }

    /**
     * Returns the error of a Failure and throws for a Success, so tests can compare the exact
     * AppError.
     */
    fun <T> ApiResult<T>.failure() = (this as? ApiResult.Failure)?.error ?: throw AssertionError("expected failure, got $this")
}
