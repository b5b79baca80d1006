/*
 * Runs the client app's main jobs end to end against the in-process backend, each starting from a
 * signed-out client module. Most tests sign up through the helpers, then drive one view model and
 * await its state, while some reach StubStore directly to revoke a session, change a course or
 * read what the backend recorded. The realtime tests count the listeners of the store's
 * course-change stream first, so a change is pushed only once the view model under test has
 * subscribed.
 */
package com.jalrovik.icab.shared

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.UploadPiecePayload
import com.jalrovik.icab.shared.data.storage.SecureStorage
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.domain.repository.InstallRepository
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
import com.jalrovik.icab.shared.presentation.piece.PieceViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The client app's jobs, each through the view model or repository that Koin joins. */
class ClientJobsTest : BackendTest() {

    @BeforeEach
    fun start() = startClient()

    private fun session() = get<SessionManager>().state.value

    /**
     * A test reads this count before creating its view model, so any rise means that view model's
     * stream has subscribed.
     */
    private fun listeners() = store.courseChanges.subscriptionCount.value

    /** Once the stand-in's streams have more listeners than [before], changes the course's status. */
    private fun changeWhenListened(before: Int, courseId: String, status: String) {
        // Polls every 50 ms for up to 10 s, so the change is emitted only after the new listener
        // has subscribed.
        runBlocking { withTimeout(10_000) { while (listeners() <= before) delay(50) } }
        store.course(courseId).status = status
        // Setting the status alone only changes the record; changed pushes it to the stream's
        // listeners.
        store.changed(store.course(courseId))
    }

    @Test
    fun signUpSendsAndVerifiesTheOtpThenRegistersWithThePieceAndLogsIn() {
        val vm = get<OnboardingViewModel>()
        val telephone = newTelephone()
        vm.sendOtp(telephone)
        vm.state.await { it.otpSent }
        vm.verifyOtp(telephone, otpOf(telephone))
        vm.state.await { it.otpVerified }
        // Register takes the code the store recorded as verified for this number, not the raw OTP.
        vm.register(registerPayload(telephone, store.verifiedCodes.getValue(telephone)))
        vm.state.await { it.loggedIn }
        val user = (session() as SessionState.Authenticated).user
        assertEquals(telephone, user.telephone)
        assertNotNull(user.pieceRecto)
        assertNotNull(user.pieceVerso)
        // sessionValid stays null until checkSession answers, so the wait ends on either result
        // and then true is required.
        vm.checkSession()
        assertEquals(true, vm.state.await { it.sessionValid != null }.sessionValid)
    }

    /**
     * The explicit Unit keeps the test's return type Unit, which JUnit requires of a test method,
     * whatever the block's last expression is.
     */
    @Test
    fun loginIsStoredRestoredAndLoggedOutAndARevokedTokenClearsTheSession() = runBlocking<Unit> {
        val (telephone, _) = signUp()
        // The helper signed in through the repository; logging out first makes the view model's
        // login start from no session.
        get<SessionManager>().logout()
        val vm = get<LoginViewModel>()
        vm.login(telephone, PASSWORD)
        vm.state.await { it.user != null }
        val token = (session() as SessionState.Authenticated).token

        // Removing the token from the store revokes it on the backend side; the next call must
        // report InvalidSession and clear the local session as well.
        store.sessions.remove(token)
        assertEquals(AppError.InvalidSession, get<ClientRepository>().getProfile().failure())
        assertEquals(SessionState.Unauthenticated, session())

        get<AuthRepository>().login(telephone, PASSWORD).ok()
        // A new SessionManager over fresh SecureStorage reads what was persisted, so this shows
        // the token and user were stored, and the same check after logout shows they were cleared.
        val restored = SessionManager(SecureStorage()).state.value as SessionState.Authenticated
        assertEquals(get<SessionManager>().currentToken(), restored.token)
        assertEquals(telephone, restored.user.telephone)
        get<AuthRepository>().logout().ok()
        assertEquals(SessionState.Unauthenticated, session())
        assertEquals(SessionState.Unauthenticated, SessionManager(SecureStorage()).state.value)
    }

    @Test
    fun passwordResetSendsACodeThenSetsTheNewPassword() = runBlocking<Unit> {
        val (telephone, _) = signUp()
        val vm = get<PasswordResetViewModel>()
        vm.requestCode(telephone)
        vm.state.await { it.codeSent }
        vm.resetPassword(telephone, otpOf(telephone), "nouveau456")
        vm.state.await { it.passwordReset }
        assertEquals(telephone, get<AuthRepository>().login(telephone, "nouveau456").ok().user.telephone)
    }

    @Test
    fun pairingNumberApprovedByTheSignedInDeviceIsExchangedForASession() {
        val (telephone, _) = signUp()
        val initiator = get<PairingInitiatorViewModel>()
        initiator.start(telephone)
        // The initiator shows a number, and the listener's pending request must list it among its
        // choices before it is approved.
        val number = initiator.state.await { it.pairing != null }.pairing!!.number
        val listener = get<PairingListenerViewModel>()
        listener.refresh()
        assertTrue(number in listener.state.await { it.pending != null }.pending!!.numbers)
        listener.approve(number, null)
        assertEquals("APPROVED", listener.state.await { it.lastAction != null }.lastAction)
        assertEquals(null, listener.state.value.pending)
        assertTrue(initiator.state.await { it.loggedIn }.loggedIn)
        assertEquals("APPROVED", initiator.state.value.status)
    }

    @Test
    fun profileIsReadUpdatedItsPasswordChangedAndPhotoUploaded() = runBlocking<Unit> {
        val (telephone, _) = signUp()
        val repo = get<ClientRepository>()
        assertEquals(telephone, repo.getProfile().ok().telephone)
        assertEquals("Awa Nouveau", repo.updateProfile(noms = "Awa Nouveau").ok().noms)
        repo.changePassword(PASSWORD, "autre789").ok()
        // After the change the old password must be refused as an invalid entry.
        assertTrue(get<AuthRepository>().login(telephone, PASSWORD).failure() is AppError.InvalidEntries)
        val photo = repo.uploadProfilePhoto(piece("moi")).ok().photo
        // The session's user must carry the new name and photo without a profile reload.
        val user = (session() as SessionState.Authenticated).user
        assertEquals("Awa Nouveau", user.noms)
        assertEquals(photo, user.photo)
    }

    @Test
    fun identityPieceIsUploadedThenItsImageReadBack() {
        signUp()
        val vm = get<PieceViewModel>()
        vm.upload(UploadPiecePayload("PASSEPORT", "P-77", piece("passeport")))
        // The upload result puts the stored key in pieceRecto, and loadImage must return exactly
        // the bytes sent.
        val key = vm.state.await { it.user != null }.user!!.pieceRecto!!
        vm.loadImage(key)
        assertArrayEquals(piece("passeport").bytes, vm.state.await { it.image != null }.image)
    }

    @Test
    fun bookingTakesServiceVehicleGeocodedPlacesRouteAndCouponThenShowsTheCourseCode() {
        val (telephone, _) = signUp()
        val vm = get<BookingViewModel>()
        vm.loadServices()
        val service = vm.state.await { it.availableServices.isNotEmpty() }.availableServices.first { it.id == "srv-aeroport" }
        vm.selectService(service)
        vm.selectVehicule(vm.state.await { it.availableVehicules.isNotEmpty() }.availableVehicules.first())
        vm.searchPlaces("Grand Marché")
        // single() requires the place search to return exactly one match.
        vm.setDepart(vm.state.await { it.geocodeResults.isNotEmpty() }.geocodeResults.single())
        vm.searchPlaces("aeroport")
        // The earlier search's results may still be in state, so the wait names the expected first
        // result of the new search.
        vm.setArrivee(vm.state.await { it.geocodeResults.firstOrNull()?.nom == "Aéroport Diori Hamani" }.geocodeResults.first())
        // State is read right after setArrivee with no wait, so the distance is set as soon as
        // both ends are chosen; it must be about 8.7 km, within 0.2.
        assertEquals(8.7, vm.state.value.distanceKm!!, 0.2)
        vm.computeRoute()
        // route is awaited together with routeLoading false so a half-set state is not read; the
        // returned geometry has two points.
        assertEquals(2, vm.state.await { it.route != null && !it.routeLoading }.route!!.geometry.size)
        vm.validateCoupon("BIENVENUE")
        assertEquals(10.0, vm.state.await { it.draft.couponValidation != null }.draft.couponValidation!!.reduction)
        vm.submitCourse(otpToken(telephone))
        val code = vm.state.await { it.createdCourseCode != null }.createdCourseCode!!
        // The code shown must belong to exactly one stored course, made for the chosen service.
        assertEquals("srv-aeroport", store.courses.single { it.code == code }.serviceId)
    }

    @Test
    fun coursesListPagesAndARealtimeUpdateReplacesTheCourse() {
        val (telephone, _) = signUp()
        // Twelve courses, booked oldest first, fill more than the first page.
        val ids = List(12) { book(telephone) }
        val before = listeners()
        val vm = get<CoursesListViewModel>()
        vm.load()
        // The first page holds the ten latest, newest first: entries 2 to 11 of the booked list,
        // reversed.
        assertEquals(ids.takeLast(10).reversed(), vm.state.await { it.courses.isNotEmpty() }.courses.map { it.id })
        vm.loadMore()
        // loadMore adds the last two, 12 in all, and hasMore turns false as nothing is left.
        assertEquals(12, vm.state.await { it.courses.size == 12 }.courses.size)
        assertEquals(false, vm.state.value.hasMore)
        // The oldest course, which came from the second page, is changed, so the realtime update
        // must reach an entry added by loadMore.
        changeWhenListened(before, ids[0], "WAITING")
        vm.state.await { s -> s.courses.any { it.id == ids[0] && it.status == "WAITING" } }
    }

    @Test
    fun courseDetailFollowsItsStreamThenIsCancelledWithItsInvoiceAtHand() = runBlocking<Unit> {
        val (telephone, _) = signUp()
        val id = book(telephone)
        val before = listeners()
        val vm = get<CourseDetailViewModel>()
        vm.load(id)
        vm.state.await { it.course?.status == "PENDING" }
        changeWhenListened(before, id, "WAITING")
        vm.state.await(5_000) { it.course?.status == "WAITING" } // before the 7 s poll
        val other = book(telephone) // another active course: the watchers now follow it
        vm.load(other)
        vm.state.await { it.course?.id == other }
        store.course(other).status = "CONFIRMED" // no event: the 7 s poll finds it
        // The default 10 s wait outlasts the poll, so this passes on polling alone.
        vm.state.await { it.course?.status == "CONFIRMED" }
        store.course(other).status = "WAITING" // its stream's event, sent until it is heard
        // The event is repeated every 200 ms for up to 4 s because the stream for the newly loaded
        // course may not be listening yet, and no listener count is waited on here.
        withTimeout(4_000) { while (vm.state.value.course?.status != "WAITING") { store.changed(store.course(other)); delay(200) } }
        // Reloading the first course makes cancel act on it.
        vm.load(id)
        vm.cancel("Plus besoin")
        vm.state.await { it.course?.status == "CANCELLED" }
        assertEquals("Plus besoin", store.course(id).raison)
        // The invoice bytes are read as text and must name the course's code and its CANCELLED
        // status.
        val invoice = String(get<CourseRepository>().downloadInvoice(id).ok())
        assertTrue(invoice.contains(store.course(id).code) && invoice.contains("CANCELLED"), invoice)
    }

    @Test
    fun homeTracksTheLatestCourse() {
        val (telephone, _) = signUp()
        book(telephone)
        val latest = book(telephone)
        val before = listeners()
        val vm = get<HomeTrackingViewModel>()
        vm.load()
        // Of two booked courses the tracker must pick the later one.
        assertEquals(latest, vm.state.await { it.course != null }.course!!.id)
        changeWhenListened(before, latest, "STARTED")
        vm.state.await { it.course?.status == "STARTED" }
    }

    @Test
    fun messagesAreListed() {
        val vm = get<MessagesViewModel>()
        vm.load()
        // No sign-up is done here: the list is read signed out and must equal the store's
        // messages.
        assertEquals(store.messages, vm.state.await { it.messages.isNotEmpty() }.messages)
    }

    @Test
    fun installRegistersWithADeviceIdThatStaysTheSame() = runBlocking<Unit> {
        val repo = get<InstallRepository>()
        val id = repo.getOrCreateDeviceId()
        repo.registerInstall("desktop", null, "1.0").ok()
        // Registering the same device again is answered as an update, not a new install.
        assertEquals("UPDATED", repo.registerInstall("desktop", "+22790000001", "1.1").ok().message)
        // A second repository over fresh storage must read the same device id, so the id is
        // persisted rather than kept in memory.
        assertEquals(id, InstallRepository(get(), SecureStorage()).getOrCreateDeviceId())
        assertEquals("desktop", store.installs[id])
    }
}
