// Stand-in for the iCab backend: the client app's routes, under /api/client.
package com.jalrovik.icab.stubs

import com.jalrovik.icab.shared.data.api.CoursesApi
import com.jalrovik.icab.shared.data.model.CancelCourseRequest
import com.jalrovik.icab.shared.data.model.CancelCourseResponse
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.CoursesPage
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.CreateCourseResponse
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.GeocodeResult
import com.jalrovik.icab.shared.data.model.InstallRegisterRequest
import com.jalrovik.icab.shared.data.model.InstallRegisterResponse
import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.data.model.LoginRequest
import com.jalrovik.icab.shared.data.model.LoginResponse
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.OtpVerifyResponse
import com.jalrovik.icab.shared.data.model.PositionReportRequest
import com.jalrovik.icab.shared.data.model.PositionReportResponse
import com.jalrovik.icab.shared.data.model.ProfilePhotoResponse
import com.jalrovik.icab.shared.data.model.RegisterResponse
import com.jalrovik.icab.shared.data.model.RouteResult
import com.jalrovik.icab.shared.data.model.TelephoneRequest
import com.jalrovik.icab.shared.data.model.UpdateProfileRequest
import com.jalrovik.icab.shared.data.model.ValidateCouponRequest
import com.jalrovik.icab.shared.data.model.ValidateCouponResponse
import com.jalrovik.icab.shared.data.model.VerifyOtpRequest
import com.jalrovik.icab.shared.data.model.isServiceActif
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.readRemaining
import java.text.Normalizer
import kotlin.math.ceil
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.io.readByteArray

/** A multipart body: its text fields, and its files as (bytes, MIME type, file name). */
class Form(val fields: Map<String, String>, val files: Map<String, Triple<ByteArray, String?, String?>>) {
    fun field(name: String): String = fields[name]?.takeIf { it.isNotBlank() } ?: invalid("Champ $name obligatoire.")
}

suspend fun RoutingContext.receiveForm(): Form {
    val fields = mutableMapOf<String, String>()
    val files = mutableMapOf<String, Triple<ByteArray, String?, String?>>()
    call.receiveMultipart().forEachPart { part ->
        val name = part.name ?: ""
        when (part) {
            is PartData.FormItem -> fields[name] = part.value
            is PartData.FileItem ->
                files[name] = Triple(part.provider().readRemaining().readByteArray(), part.contentType?.toString(), part.originalFileName)
            else -> {}
        }
        part.release()
    }
    return Form(fields, files)
}

private fun fold(text: String) =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

private fun Place.toResult() = GeocodeResult(lat.toString(), lon.toString(), name)

private fun Lieu?.hasPoint() = this?.latitude != null && longitude != null

fun Route.clientRoutes(store: StubStore) {
    accountRoutes(this, store, staff = false)

    api(HttpMethod.Post, "/auth/otp/send") {
        store.sendOtp(call.receive<TelephoneRequest>().telephone)
        OtpSendResponse("Code envoyé.")
    }
    api(HttpMethod.Post, "/auth/otp/verify") {
        val body = call.receive<VerifyOtpRequest>()
        store.checkOtp(body.telephone, body.code)
        store.verifiedCodes[body.telephone] = body.code
        OtpVerifyResponse(store.newId().also { store.otpTokens[it] = body.telephone })
    }
    api(HttpMethod.Post, "/auth/register") {
        val form = receiveForm()
        val telephone = form.field("telephone")
        if (store.verifiedCodes[telephone] != form.field("otpCode")) invalid("Numéro non vérifié par OTP.")
        if (store.findByLogin(telephone, staff = false) != null) invalid("Un compte existe déjà pour ce numéro.")
        val password = form.field("password")
        if (password.length < 6) invalid("Le mot de passe doit compter au moins 6 caractères.")
        if (password != form.field("confirmPassword")) invalid("Les mots de passe ne correspondent pas.")
        form.field("pieceType"); form.field("pieceNumero")
        val account = Account(store.newId(), ROLE_CLIENT, form.field("noms"), telephone, telephone, password,
            form.fields["email"], form.fields["genre"])
        storePiece(store, account, form, "pieceRecto", "pieceVerso")
        store.accounts[account.id] = account
        store.verifiedCodes.remove(telephone)
        RegisterResponse("Compte créé.")
    }
    api(HttpMethod.Post, "/auth/login") {
        val body = call.receive<LoginRequest>()
        val account = store.findByLogin(body.telephone, staff = false)?.takeIf { it.password == body.password }
            ?: invalid("Téléphone ou mot de passe incorrect.")
        LoginResponse(store.openSession(account), account.toClientUser())
    }
    api(HttpMethod.Post, "/auth/pairing/start") { startPairing(store, call.receive<TelephoneRequest>().telephone, staff = false) }
    api(HttpMethod.Post, "/auth/pairing/{id}/exchange") {
        val (token, account) = exchangePairing(store)
        LoginResponse(token, account.toClientUser())
    }

    // ── Profile ──
    api(HttpMethod.Get, "/me") { signedIn(store, false).toClientUser() }
    api(HttpMethod.Patch, "/me") {
        val account = signedIn(store, false)
        val body = call.receive<UpdateProfileRequest>()
        body.noms?.let { if (it.isBlank()) invalid("Le nom ne peut pas être vide.") else account.name = it }
        body.email?.let { account.email = it }
        body.genre?.let { account.genre = it }
        account.toClientUser()
    }
    api(HttpMethod.Post, "/me/photo") {
        val account = signedIn(store, false)
        val photo = receiveForm().files["photo"] ?: invalid("Photo obligatoire.")
        account.photo = store.store("photos/${account.id}/${photo.third}", photo.first, photo.second)
        ProfilePhotoResponse(account.photo!!)
    }
    api(HttpMethod.Post, "/me/piece") {
        val account = signedIn(store, false)
        val form = receiveForm()
        form.field("type"); form.field("numero")
        storePiece(store, account, form, "photoRecto", "photoVerso")
        GenericSuccess("Pièce enregistrée.")
    }

    // ── Catalog ──
    api(HttpMethod.Get, "/services") {
        val categorie = call.request.queryParameters["categorie"]
        store.services.filter { categorie == null || it.categorie == categorie }
    }
    api(HttpMethod.Get, "/vehicules") {
        val categorie = call.request.queryParameters["categorie"]
        val ids = store.services.filter { categorie == null || it.categorie == categorie }.map { it.id }
        store.vehicules.filter { v -> v.services.any { it in ids } }
    }
    api(HttpMethod.Post, "/coupons/validate") {
        val body = call.receive<ValidateCouponRequest>()
        if (body.telephone.isBlank()) invalid("Téléphone obligatoire.")
        val reduction = store.coupons[body.code.trim().uppercase()]
        ValidateCouponResponse(reduction != null, reduction)
    }
    api(HttpMethod.Get, "/messages") { store.messages }
    api(HttpMethod.Post, "/install") {
        val body = call.receive<InstallRegisterRequest>()
        if (body.deviceId.isBlank()) invalid("Identifiant d'installation obligatoire.")
        val known = store.installs.put(body.deviceId, body.platform) != null
        InstallRegisterResponse(if (known) "UPDATED" else "CREATED")
    }
    api(HttpMethod.Get, "/app-version/latest") { latestRelease(store) }
    api(HttpMethod.Get, "/geocode/search") {
        val words = fold(call.request.queryParameters["q"] ?: "").split(" ").filter { it.isNotBlank() }
        if (words.isEmpty()) invalid("Recherche vide.")
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 5
        store.places.filter { p -> words.all { it in fold(p.name) } }.take(limit).map { it.toResult() }
    }
    api(HttpMethod.Get, "/geocode/reverse") {
        val lat = call.request.queryParameters["lat"]?.toDoubleOrNull() ?: invalid("lat obligatoire.")
        val lon = call.request.queryParameters["lon"]?.toDoubleOrNull() ?: invalid("lon obligatoire.")
        store.places.minBy { distanceKm(lat, lon, it.lat, it.lon) }.toResult()
    }
    api(HttpMethod.Get, "/routing/route") {
        val p = listOf("departLat", "departLng", "arriveeLat", "arriveeLng")
            .map { call.request.queryParameters[it]?.toDoubleOrNull() ?: invalid("$it obligatoire.") }
        RouteResult(distanceKm(p[0], p[1], p[2], p[3]), listOf(Lieu(latitude = p[0], longitude = p[1]), Lieu(latitude = p[2], longitude = p[3])))
    }

    // ── Courses ──
    api(HttpMethod.Get, "/courses") {
        val account = signedIn(store, false)
        coursesPage(store.courses.filter { it.clientId == account.id })
    }
    api(HttpMethod.Post, "/courses") {
        val account = signedIn(store, false)
        val otpToken = call.request.headers[CoursesApi.OTP_TOKEN_HEADER]
        if (otpToken == null || store.otpTokens[otpToken] != account.telephone) invalid("Jeton OTP invalide.")
        val body = call.receive<CreateCourseRequest>()
        val service = store.services.firstOrNull { it.id == body.serviceId } ?: notFound("Service introuvable.")
        val vehicule = body.vehiculeId?.let { id -> store.vehicules.firstOrNull { it.id == id } ?: notFound("Véhicule introuvable.") }
        if (vehicule != null && !isServiceActif(vehicule, service)) invalid("Ce véhicule n'assure pas ce service.")
        val lieux = body.lieuCourse
        if (service.categorie == "LOCATION") {
            if (lieux.zone.size < 3 || !lieux.zone.all { it.hasPoint() }) invalid("Zone d'utilisation d'au moins 3 points obligatoire.")
        } else if (!lieux.lieuCentral.hasPoint() || !lieux.lieuAller.hasPoint()) {
            invalid("Lieux de départ et d'arrivée obligatoires.")
        }
        val reduction = body.couponCode?.let { store.coupons[it.uppercase()] ?: invalid("Coupon invalide.") }
        store.otpTokens.remove(otpToken)
        val course = CourseRecord(store.newId(), "IC-%05d".format(store.courses.size + 1), account.id, "chf-1",
            service.id, vehicule?.id, lieux, body.dateCourse, reduction)
        store.courses += course
        store.changed(course)
        CreateCourseResponse(course.id, course.code)
    }
    api(HttpMethod.Get, "/courses/{id}") { ownCourse(store).toCourse() }
    api(HttpMethod.Post, "/courses/{id}/cancel") {
        val course = ownCourse(store)
        if (course.status != "PENDING" && course.status != "WAITING") invalid("Cette course ne peut plus être annulée.")
        course.raison = call.receive<CancelCourseRequest>().raison
        course.status = "CANCELLED"
        store.changed(course)
        CancelCourseResponse(course.status)
    }
    raw("/courses/{id}/invoice") {
        val c = ownCourse(store)
        val service = store.services.first { it.id == c.serviceId }
        val from = c.lieuCourse.lieuCentral
        val to = c.lieuCourse.lieuAller
        val km = if (service.categorie != "LOCATION" && from.hasPoint() && to.hasPoint()) distanceKm(from!!.latitude!!, from.longitude!!, to!!.latitude!!, to.longitude!!) else null
        val text = "FACTURE ${c.code}\nService: ${service.nom}\nDate: ${c.dateCourse}\nStatut: ${c.status}\n" +
            "Distance: ${km?.let { "%.1f km".format(it) } ?: "-"}\nReduction: ${c.reduction ?: 0.0}\n" +
            "Paiement: ${c.modePaiement ?: "-"}\n"
        text.toByteArray() to ContentType.Text.Plain
    }
    eventStream("/courses/{id}/stream") {
        val id = ownCourse(store).id
        store.courseChanges.filter { it.id == id }.map { it.id }
    }
    eventStream("/stream") {
        val account = signedIn(store, false)
        store.courseChanges.filter { it.clientId == account.id }.map { it.id }
    }
    api(HttpMethod.Post, "/position") { reportPosition(store, signedIn(store, false)) }
}

/** Newest first, a page of `limit` from the query's `page`, filtered by its `status`. */
fun RoutingContext.coursesPage(courses: List<CourseRecord>): CoursesPage {
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 10).coerceIn(1, 100)
    val status = call.request.queryParameters["status"]
    val all: List<Course> = courses.filter { status == null || it.status == status }.reversed().map { it.toCourse() }
    return CoursesPage(all.drop((page - 1) * limit).take(limit), page, maxOf(1, ceil(all.size / limit.toDouble()).toInt()))
}

suspend fun RoutingContext.reportPosition(store: StubStore, account: Account): PositionReportResponse {
    val body = call.receive<PositionReportRequest>()
    if (body.latitude !in -90.0..90.0 || body.longitude !in -180.0..180.0) invalid("Position hors limites.")
    store.positions[account.id] = listOf(body.latitude, body.longitude)
    return PositionReportResponse("Position enregistrée.")
}

/** Keeps the piece's recto (required) and verso files of [form] as the account's resources. */
private fun storePiece(store: StubStore, account: Account, form: Form, recto: String, verso: String) {
    val front = form.files[recto] ?: invalid("Recto de la pièce obligatoire.")
    account.pieceRecto = store.store("pieces/${account.id}/recto-${front.third}", front.first, front.second)
    account.pieceVerso = form.files[verso]?.let { store.store("pieces/${account.id}/verso-${it.third}", it.first, it.second) }
}

fun RoutingContext.latestRelease(store: StubStore) =
    store.releases[call.request.queryParameters["platform"]] ?: notFound("Aucune version pour cette plateforme.")

private fun RoutingContext.ownCourse(store: StubStore): CourseRecord {
    val account = signedIn(store, false)
    return store.course(pathId()).takeIf { it.clientId == account.id } ?: notFound("Course introuvable.")
}
