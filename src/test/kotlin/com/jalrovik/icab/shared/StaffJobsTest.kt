/*
 * Runs the staff apps' jobs against the same in-process backend: position reports, login and
 * profile, device pairing, a chauffeur's course from assignment to payment, and a partenaire's
 * dashboard and vehicles. Each test starts the staff module for one role, signs in with an account
 * seeded in the store, then drives the view models and checks both their state and the store's
 * records. Because the store is shared by all tests, a test that changes a seeded account puts it
 * back.
 */
package com.jalrovik.icab.shared

import com.jalrovik.icab.shared.data.realtime.StaffRealtime
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.di.chauffeurModule
import com.jalrovik.icab.shared.di.partenaireModule
import com.jalrovik.icab.shared.domain.repository.ChauffeurRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import com.jalrovik.icab.shared.presentation.staff.ChauffeurCourseDetailViewModel
import com.jalrovik.icab.shared.presentation.staff.ChauffeurCoursesViewModel
import com.jalrovik.icab.shared.presentation.staff.ChauffeurDashboardViewModel
import com.jalrovik.icab.shared.presentation.staff.PartenaireDashboardViewModel
import com.jalrovik.icab.shared.presentation.staff.PartenaireVehiculesViewModel
import com.jalrovik.icab.shared.presentation.staff.RoleLoginViewModel
import com.jalrovik.icab.shared.presentation.staff.StaffPairingInitiatorViewModel
import com.jalrovik.icab.shared.presentation.staff.StaffPairingListenerViewModel
import com.jalrovik.icab.shared.presentation.staff.StaffProfileViewModel
import com.jalrovik.icab.stubs.CourseRecord
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.stopKoin

/** The staff apps' jobs, each through what initStaffKoin joins. */
class StaffJobsTest : BackendTest() {

    /**
     * Signs in through the repository; ok throws on failure, and the user is dropped since
     * runBlocking<Unit> returns nothing.
     */
    private fun login(username: String, password: String) = runBlocking<Unit> {
        get<StaffAuthRepository>().login(username, password).ok().user
    }

    /** A course booked by a client and assigned to the seeded chauffeur (as the backend dispatches). */
    private fun assignedCourse(): CourseRecord {
        // The course is put straight into the store with chauffeur chf-1 and vehicle veh-1, so no
        // client booking or dispatch is needed; the number in its code comes from the current
        // course count.
        val course = CourseRecord(store.newId(), "IC-T${store.courses.size}", "client-x", "chf-1", "srv-ville", "veh-1",
            trip().lieuCourse, "2026-12-20T08:00:00Z", null)
        store.courses += course
        return course
    }

    @Test
    fun positionIsReportedByTheClientAndByTheChauffeur() = runBlocking<Unit> {
        startClient()
        signUp()
        get<CourseRepository>().reportPosition(13.51, 2.11, accuracy = 5.0).ok()
        // The store maps the session token to the client's id, under which the position is
        // recorded.
        val clientId = store.sessions.getValue(get<SessionManager>().currentToken()!!)
        assertEquals(listOf(13.51, 2.11), store.positions[clientId])
        // Koin is stopped before the staff module starts in the same global context.
        stopKoin()
        startStaff(chauffeurModule)
        login("chauffeur", "chauffeur123")
        // The chauffeur's report is stored under its seeded id chf-1.
        get<ChauffeurRepository>().reportPosition(13.6, 2.2, heading = 90.0, speed = 12.0).ok()
        assertEquals(listOf(13.6, 2.2), store.positions["chf-1"])
    }

    @Test
    fun staffLogsInRefreshesChangesItsPasswordAndLogsOut() {
        startStaff(partenaireModule)
        // The finally block restores the seeded partenaire's password and name, since the shared
        // store would otherwise keep them for later tests.
        try {
            val loginVm = get<RoleLoginViewModel>()
            loginVm.login("partenaire", "partenaire123")
            assertEquals("PARTENAIRE", loginVm.state.await { it.user != null }.user!!.role)
            val profile = get<StaffProfileViewModel>()
            // The profile view model takes the user from the session that the login view model
            // stored.
            assertEquals("prt-1", profile.state.await { it.user != null }.user!!.id)
            store.accounts.getValue("prt-1").name = "Awa P."
            // The name is changed in the store only, so the profile shows it only after refresh.
            profile.refresh()
            profile.state.await { it.user?.nom == "Awa P." }
            profile.changePassword("partenaire123", "nouveau123")
            profile.state.await { it.passwordChanged }
            assertEquals("nouveau123", store.accounts.getValue("prt-1").password)
            profile.logout()
            // Waiting for isLoading to be false as well makes sure the logout call has finished
            // before the token is checked.
            profile.state.await { it.user == null && !it.isLoading }
            assertEquals(null, get<StaffSessionManager>().currentToken())
        } finally {
            store.accounts.getValue("prt-1").apply { password = "partenaire123"; name = "Awa Partenaire" }
        }
    }

    @Test
    fun staffPairingNumberApprovedBySignedInDeviceLogsTheNewOneIn() {
        startStaff(chauffeurModule)
        login("chauffeur", "chauffeur123")
        val initiator = get<StaffPairingInitiatorViewModel>()
        // The staff initiator starts from the username, and the device signed in above acts as the
        // listener.
        initiator.start("chauffeur")
        val number = initiator.state.await { it.pairing != null }.pairing!!.number
        val listener = get<StaffPairingListenerViewModel>()
        listener.refresh()
        assertTrue(number in listener.state.await { it.pending != null }.pending!!.numbers)
        // Staff approve takes only the number, unlike the client listener's two arguments.
        listener.approve(number)
        listener.state.await { it.lastAction == "APPROVED" }
        initiator.state.await { it.loggedIn }
    }

    @Test
    fun chauffeurTakesACourseThroughWaitingStartCompleteAndPayment() = runBlocking<Unit> {
        startStaff(chauffeurModule)
        login("chauffeur", "chauffeur123")
        val dashboard = get<ChauffeurDashboardViewModel>()
        dashboard.load()
        val before = dashboard.state.await { it.dashboard != null }.dashboard!!
        val course = assignedCourse()
        // The collector starts before any status change so it sees the course's first realtime
        // event; it is awaited only at the end.
        val event = async { withTimeout(10_000) { get<StaffRealtime>().events.first { it == course.id } } }
        val courses = get<ChauffeurCoursesViewModel>()
        courses.load()
        // The newly assigned course must come first in the chauffeur's list.
        assertEquals(course.id, courses.state.await { it.courses.isNotEmpty() }.courses.first().id)

        val detail = get<ChauffeurCourseDetailViewModel>()
        detail.load(course.id)
        detail.state.await { it.course?.status == "PENDING" }
        // Each step is awaited before the next, so the status moves PENDING, WAITING, STARTED,
        // COMPLETED in order.
        detail.waiting()
        detail.state.await { it.course?.status == "WAITING" }
        detail.start()
        detail.state.await { it.course?.status == "STARTED" }
        detail.complete("2026-12-20T09:00:00Z")
        detail.state.await { it.course?.status == "COMPLETED" }
        detail.setModePaiement("ESPECES")
        detail.state.await { !it.isLoading && store.course(course.id).modePaiement == "ESPECES" }
        // The end time passed to complete is the one stored for the course.
        assertEquals("2026-12-20T09:00:00Z", store.course(course.id).endDateTime)
        assertEquals(course.id, event.await())
        dashboard.load()
        // The completed course raises the finished count by exactly one over the reading taken
        // before it was assigned.
        dashboard.state.await { it.dashboard!!.coursesTerminees == before.coursesTerminees + 1 }
    }

    @Test
    fun partenaireSeesItsDashboardAndVehicles() {
        startStaff(partenaireModule)
        login("partenaire", "partenaire123")
        val dashboard = get<PartenaireDashboardViewModel>()
        dashboard.load()
        // The seeded partenaire has two vehicles, listed in this plate order.
        assertEquals(2, dashboard.state.await { it.dashboard != null }.dashboard!!.vehicules)
        val vehicules = get<PartenaireVehiculesViewModel>()
        vehicules.load()
        assertEquals(listOf("NE-1234-A", "NE-5678-B"), vehicules.state.await { it.vehicules.isNotEmpty() }.vehicules.map { it.immatriculation })
        // select by id sets the vehicle shown as selected.
        vehicules.select("veh-2")
        assertEquals("NE-5678-B", vehicules.state.await { it.selected != null }.selected!!.immatriculation)
    }
}
