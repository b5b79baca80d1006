/*
 * Checks the rules the jobs depend on: update decisions, how server answers and transport failures
 * become AppError values, where ApiConfig sends calls, the multipart body of an identity piece,
 * the booking checks and refused entries. Each test starts its own client module where it needs
 * one; some point the base URL at a port where nothing answers, a socket that drops the connection
 * or a one-route Ktor server, to get answers of a given shape.
 */
package com.jalrovik.icab.shared

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.ApiConfig
import com.jalrovik.icab.shared.data.api.UploadPieceFormData
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.data.model.UploadPiecePayload
import com.jalrovik.icab.shared.data.model.ValidateCouponResponse
import com.jalrovik.icab.shared.data.model.isServiceActif
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.domain.repository.CouponRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.domain.repository.MessageRepository
import com.jalrovik.icab.shared.domain.repository.UpdateDecision
import com.jalrovik.icab.shared.domain.repository.isBenignOtaError
import com.jalrovik.icab.shared.presentation.auth.LoginViewModel
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingViewModel
import com.jalrovik.icab.shared.presentation.ota.OtaViewModel
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.ContentType
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.toByteArray
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.stopKoin

/** The rules that the jobs rest on: errors, settings, multipart, OTA, booking, refused entries. */
class RulesTest : BackendTest() {

    @Test
    fun otaDecisionFollowsTheReleaseAndABenignFailureIsNotShown() {
        // Each version code gets its own module, stopped right after its decision so the next
        // startClient can start Koin again.
        val decisions = listOf(4, 2, 5).map { versionCode ->
            startClient(versionCode)
            val vm = get<OtaViewModel>()
            vm.check()
            vm.state.await { it.decision != null }.decision.also { stopKoin() }
        }
        // With the backend's release at version 5, code 4 is offered an update, code 2 must update
        // and code 5 is up to date.
        assertEquals(5, (decisions[0] as UpdateDecision.Available).release.versionCode)
        assertTrue(decisions[1] is UpdateDecision.Mandatory)
        assertEquals(UpdateDecision.UpToDate, decisions[2])

        startClient()
        // Port 0 opens a listening socket on a free port, and the client's base URL is pointed at
        // it.
        ServerSocket(0).use { backend ->
            ApiConfig.overrideBaseUrl("http://127.0.0.1:${backend.localPort}")
            val vm = get<OtaViewModel>()
            vm.check()
            // Since await fails on any shown error, reaching a finished state with no decision
            // shows the network failure is treated as benign.
            backend.accept().close() // the connection drops: a network failure
            assertNull(vm.state.await { !it.isLoading }.decision)
        }
        assertTrue(AppError.NotFound.isBenignOtaError() && AppError.Network().isBenignOtaError())
        assertFalse(AppError.InvalidSession.isBenignOtaError())
    }

    @Test
    fun envelopeErrorNamesBecomeTheirAppError() = runBlocking<Unit> {
        startClient()
        // Each error name the backend sends maps to its AppError: no token gives NoSession, an
        // unregistered number gives InvalidEntries with the server's message, and an unknown id
        // gives NotFound.
        assertEquals(AppError.NoSession, get<ClientRepository>().getProfile().failure())
        val login = get<AuthRepository>().login("+22700000000", "x").failure()
        assertEquals(AppError.InvalidEntries("Téléphone ou mot de passe incorrect."), login)
        signUp()
        assertEquals(AppError.NotFound, get<CourseRepository>().getCourse("nope").failure())
        // A client token sent under the staff prefix is refused as NotAuthorized.
        ApiConfig.overridePrefix("/api/staff")
        assertEquals(AppError.NotAuthorized, get<ClientRepository>().getProfile().failure())
        assertNull(get<SessionManager>().currentToken()) // rejected session: logged out through the bus
        assertEquals(AppError.Server("boom"), appErrorFromServer("SOMETHING_ELSE", "boom"))
    }

    @Test
    fun settingsChangeWhereCallsGoAndANetworkFailureIsANetworkError() = runBlocking<Unit> {
        startClient()
        val messages = get<MessageRepository>()
        // Nothing answers on port 1 here, so the calls below fail as network errors while the
        // prefix is still joined into the URL.
        ApiConfig.overrideBaseUrl("http://127.0.0.1:1/")
        assertEquals("http://127.0.0.1:1/api/client/messages", ApiConfig.apiUrl("messages"))
        assertTrue(messages.listMessages().failure() is AppError.Network)
        assertTrue(get<CouponRepository>().validate("ICAB20", "+22790000001").failure() is AppError.Network)
        // loadPieceImage reports its failure as null rather than as an AppError.
        assertEquals(null, get<ClientRepository>().loadPieceImage("pieces/x"))
        ApiConfig.overrideBaseUrl(baseUrl)
        // Slashes are normalised: "api/staff/" and "/messages" still join into one path with
        // single slashes.
        ApiConfig.overridePrefix("api/staff/")
        assertEquals("$baseUrl/api/staff/messages", ApiConfig.apiUrl("/messages"))
        // A 404 whose body is not an envelope becomes a Server error naming the status.
        assertEquals(AppError.Server("Réponse serveur invalide (HTTP 404)"), messages.listMessages().failure())
        ApiConfig.overridePrefix("/api/client")
        assertEquals(2, messages.listMessages().ok().size)
    }

    @Test
    fun aBodyThatIsNotAnEnvelopeIsAServerErrorWithItsStatus() = runBlocking<Unit> {
        startClient()
        val (telephone, _) = signUp()
        val id = book(telephone)
        // Reading the invoice as a Course meets a body that is not an envelope, so even a 200
        // answer is a Server error naming its status.
        val result = get<ApiClient>().get<Course>("/courses/$id/invoice")
        assertEquals(AppError.Server("Réponse serveur invalide (HTTP 200)"), result.failure())
        val noData = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing { post("/api/client/coupons/validate") { call.respondText("""{"success":true}""", ContentType.Application.Json) } }
        }.start()
        ApiConfig.overrideBaseUrl("http://127.0.0.1:" + noData.engine.resolvedConnectors().first().port)
        // A success envelope without data validates no coupon.
        assertEquals(ValidateCouponResponse(valid = false), get<CouponRepository>().validate("ICAB20", telephone).ok())
        noData.stop(0, 0)
    }

    @Test
    fun multipartBodyCarriesEachPartsNameFilenameAndBytes() = runBlocking<Unit> {
        val recto = piece("recto")
        val content = MultiPartFormDataContent(formData(UploadPieceFormData(UploadPiecePayload("CNI", "NE-1", recto))))
        val channel = ByteChannel()
        // writeTo runs in its own coroutine while toByteArray reads, and flushAndClose ends the
        // channel so the read returns.
        launch { content.writeTo(channel); channel.flushAndClose() }
        val bytes = channel.toByteArray()
        // ISO-8859-1 maps each byte to one char, so the file's binary bytes can be compared as
        // text.
        val text = String(bytes, Charsets.ISO_8859_1)
        val boundary = content.contentType.parameter("boundary")!!
        assertEquals(content.contentLength, bytes.size.toLong())
        // Splitting on the opening boundary gives one piece more than there are parts.
        assertEquals(3, text.split("--$boundary\r\n").size - 1) // type, numero, photoRecto: no verso part
        assertTrue(text.contains("Content-Disposition: form-data; name=\"type\"\r\n"), text)
        assertTrue(text.contains("Content-Disposition: form-data; name=\"photoRecto\"; filename=\"recto.png\"\r\n"), text)
        // The file part is 8 bytes, "recto" plus three, written between its headers and the
        // closing boundary.
        assertTrue(text.contains("Content-Type: image/png\r\nContent-Length: 8\r\n\r\n" + String(recto.bytes, Charsets.ISO_8859_1) + "\r\n--$boundary--\r\n"))
    }

    @Test
    fun bookingKeepsOnlyACompatibleVehicleAndChecksDistanceAndZone() {
        startClient()
        val (telephone, _) = signUp()
        // The first and third seeded services are taken; the first seeded vehicle can serve the
        // first but not the third.
        val (ville, _, location) = store.services
        val corolla = store.vehicules.first()
        assertTrue(isServiceActif(corolla, ville) && !isServiceActif(corolla, location))
        val vm = get<BookingViewModel>()
        // With no service chosen, submit is refused at once, so the error is read without waiting.
        vm.submitCourse("t")
        assertEquals(AppError.InvalidEntries("Service obligatoire."), vm.state.value.error)
        vm.selectService(ville)
        vm.selectVehicule(corolla)
        // Switching to a service the chosen vehicle cannot serve drops that vehicle from the
        // draft.
        vm.selectService(location)
        assertNull(vm.state.value.draft.vehicule)

        vm.setDepart(Lieu(latitude = 13.0, longitude = 2.0))
        // An end with no longitude leaves the distance null.
        vm.setArrivee(Lieu(latitude = 14.0))
        assertNull(vm.state.value.distanceKm)
        vm.setArrivee(Lieu(latitude = 14.0, longitude = 2.0))
        // The two ends differ by one degree of latitude, about 111.19 km.
        assertEquals(111.19, vm.state.value.distanceKm!!, 0.01)

        // Two zone points are refused as an invalid entry; the third lets the course be submitted.
        vm.addZonePoint(13.5, 2.1)
        vm.addZonePoint(13.6, 2.2)
        vm.submitCourse("t")
        assertTrue(vm.state.value.error is AppError.InvalidEntries)
        vm.addZonePoint(13.5, 2.3)
        vm.submitCourse(otpToken(telephone))
        val code = vm.state.await { it.createdCourseCode != null }.createdCourseCode
        val centre = store.courses.single { it.code == code }.lieuCourse.lieuCentral!!
        // The stored central point is the mean of the three zone points: (13.5 + 13.6 + 13.5) / 3
        // = 13.5333 and (2.1 + 2.2 + 2.3) / 3 = 2.2.
        assertEquals(13.5333, centre.latitude!!, 0.001)
        assertEquals(2.2, centre.longitude!!, 0.001)
    }

    @Test
    fun harmlessMistakesAreRefusedAndShown() {
        startClient()
        val onboarding = get<OnboardingViewModel>()
        val telephone = newTelephone()
        onboarding.sendOtp(telephone)
        onboarding.state.await { it.otpSent }
        // Picks a code that differs from the real OTP whatever its value.
        onboarding.verifyOtp(telephone, "000000".takeIf { it != otpOf(telephone) } ?: "111111")
        // state.first is used instead of await here, because await would fail on the very error
        // this test expects.
        val wrongOtp = runBlocking { kotlinx.coroutines.withTimeout(10_000) { onboarding.state.first { it.error != null } } }
        assertEquals(AppError.InvalidEntries("Code OTP incorrect."), wrongOtp.error)
        // dismissError clears the error so the following await does not stop on it.
        onboarding.dismissError()
        val otp = otpOf(telephone)
        onboarding.verifyOtp(telephone, otp)
        onboarding.state.await { it.otpVerified }
        // A blank name is refused, so loggedIn stays false.
        onboarding.register(registerPayload(telephone, otp, noms = " "))
        val emptyName = runBlocking { kotlinx.coroutines.withTimeout(10_000) { onboarding.state.first { it.error != null } } }
        assertEquals(AppError.InvalidEntries("Champ noms obligatoire."), emptyName.error)
        assertFalse(emptyName.loggedIn)

        val (registered, _) = signUp()
        val login = get<LoginViewModel>()
        login.login(registered, "wrong-password")
        val refused = runBlocking { kotlinx.coroutines.withTimeout(10_000) { login.state.first { it.error != null } } }
        assertTrue(refused.error is AppError.InvalidEntries && refused.user == null)
    }
}
