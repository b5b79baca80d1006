// Stand-in for the iCab backend: the staff apps' routes (chauffeur, partenaire), under /api/staff.
package com.jalrovik.icab.stubs

import com.jalrovik.icab.shared.data.model.CompleteCourseRequest
import com.jalrovik.icab.shared.data.model.DashboardChauffeur
import com.jalrovik.icab.shared.data.model.DashboardPartenaire
import com.jalrovik.icab.shared.data.model.ModePaiementRequest
import com.jalrovik.icab.shared.data.model.RoleLoginResponse
import com.jalrovik.icab.shared.data.model.StaffLoginRequest
import com.jalrovik.icab.shared.data.model.StaffStartPairingRequest
import io.ktor.http.HttpMethod
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

private val PAYMENT_MODES = setOf("ESPECES", "MOBILE_MONEY", "CARTE")

fun Route.staffRoutes(store: StubStore) {
    accountRoutes(this, store, staff = true)

    api(HttpMethod.Post, "/auth/login") {
        val body = call.receive<StaffLoginRequest>()
        val account = store.findByLogin(body.username, staff = true)?.takeIf { it.password == body.password }
            ?: invalid("Identifiant ou mot de passe incorrect.")
        RoleLoginResponse(store.openSession(account), account.toStaffUser())
    }
    api(HttpMethod.Post, "/auth/pairing/start") {
        startPairing(store, call.receive<StaffStartPairingRequest>().identifiant, staff = true)
    }
    api(HttpMethod.Post, "/auth/pairing/{id}/exchange") {
        val (token, account) = exchangePairing(store)
        RoleLoginResponse(token, account.toStaffUser())
    }
    api(HttpMethod.Get, "/me") { signedIn(store, true).toStaffUser() }
    api(HttpMethod.Get, "/app-version/latest") { latestRelease(store) }
    eventStream("/stream") {
        val account = signedIn(store, true)
        val fleet = store.fleet[account.id].orEmpty().map { it.id }
        store.courseChanges.filter { it.chauffeurId == account.id || it.vehiculeId in fleet }.map { it.id }
    }

    // ── Chauffeur ──
    api(HttpMethod.Get, "/chauffeur/dashboard") {
        val account = chauffeur(store)
        val assigned = store.courses.filter { it.chauffeurId == account.id }
        DashboardChauffeur(assigned.count { it.isActive }, assigned.count { it.status == "COMPLETED" })
    }
    api(HttpMethod.Get, "/chauffeur/courses") {
        val account = chauffeur(store)
        coursesPage(store.courses.filter { it.chauffeurId == account.id })
    }
    api(HttpMethod.Get, "/chauffeur/courses/{id}") { assignedCourse(store).toCourse() }
    api(HttpMethod.Post, "/chauffeur/courses/{id}/waiting") { move(store, from = setOf("PENDING"), to = "WAITING") }
    api(HttpMethod.Post, "/chauffeur/courses/{id}/start") { move(store, from = setOf("PENDING", "WAITING"), to = "STARTED") }
    api(HttpMethod.Post, "/chauffeur/courses/{id}/complete") {
        val endDateTime = call.receive<CompleteCourseRequest>().endDateTime
        move(store, from = setOf("STARTED"), to = "COMPLETED") { it.endDateTime = endDateTime }
    }
    api(HttpMethod.Post, "/chauffeur/courses/{id}/mode-paiement") {
        val mode = call.receive<ModePaiementRequest>().modePaiement
        if (mode !in PAYMENT_MODES) invalid("Mode de paiement inconnu : $mode.")
        val course = assignedCourse(store)
        move(store, from = setOf(course.status), to = course.status) { it.modePaiement = mode }
    }
    api(HttpMethod.Post, "/chauffeur/position") { reportPosition(store, chauffeur(store)) }

    // ── Partenaire ──
    api(HttpMethod.Get, "/partenaire/dashboard") {
        val fleet = store.fleet[partenaire(store).id].orEmpty().map { it.id }
        DashboardPartenaire(fleet.size, store.courses.count { it.isActive && it.vehiculeId in fleet })
    }
    api(HttpMethod.Get, "/partenaire/vehicules") { store.fleet[partenaire(store).id].orEmpty() }
    api(HttpMethod.Get, "/partenaire/vehicules/{id}") {
        store.fleet[partenaire(store).id].orEmpty().firstOrNull { it.id == pathId() } ?: notFound("Véhicule introuvable.")
    }
}

private fun RoutingContext.withRole(store: StubStore, role: String): Account =
    signedIn(store, true).takeIf { it.role == role } ?: notAuthorized("Réservé au rôle $role.")

private fun RoutingContext.chauffeur(store: StubStore) = withRole(store, ROLE_CHAUFFEUR)

private fun RoutingContext.partenaire(store: StubStore) = withRole(store, ROLE_PARTENAIRE)

private fun RoutingContext.assignedCourse(store: StubStore): CourseRecord {
    val account = chauffeur(store)
    return store.course(pathId()).takeIf { it.chauffeurId == account.id } ?: notFound("Course introuvable.")
}

/** Moves the assigned course of the path from one of [from] to [to], and tells the streams. */
private fun RoutingContext.move(
    store: StubStore,
    from: Set<String>,
    to: String,
    update: (CourseRecord) -> Unit = {},
): Map<String, String?> {
    val course = assignedCourse(store)
    if (course.status !in from) invalid("Action impossible depuis le statut ${course.status}.")
    update(course)
    course.status = to
    store.changed(course)
    return mapOf("id" to course.id, "status" to course.status, "modePaiement" to course.modePaiement)
}
