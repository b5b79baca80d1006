// Stand-in for the iCab backend: its in-memory data (accounts, sessions, OTPs, pairings, catalog,
// courses, uploaded files) and the rules that the stand-in's routes share.
package com.jalrovik.icab.stubs

import com.jalrovik.icab.shared.data.model.AppRelease
import com.jalrovik.icab.shared.data.model.ClientUser
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.LieuCourse
import com.jalrovik.icab.shared.data.model.Message
import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.data.model.StaffUser
import com.jalrovik.icab.shared.data.model.StaffVehicule
import com.jalrovik.icab.shared.data.model.Vehicule
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Keeps accounts, sessions, OTP codes, pairings, courses and uploaded bytes in concurrent maps and
 * lists, with two staff accounts seeded at construction and a fixed catalog. A session token maps
 * to an account id: anyAccount turns a missing token into NO_SESSION and an unknown one into
 * INVALID_SESSION, and account additionally refuses an account whose side, client or staff,
 * differs from the one asked. sendOtp returns the code still pending for a telephone or draws a
 * new six-digit one, and checkOtp removes it only on an exact match, so each code passes once.
 * Stored resources default to octet-stream when no type is given, and every course change goes to
 * courseChanges through tryEmit, which never suspends the caller.
 */
const val ROLE_CLIENT = "CLIENT"
const val ROLE_CHAUFFEUR = "CHAUFFEUR"
const val ROLE_PARTENAIRE = "PARTENAIRE"

class Account(
    val id: String,
    val role: String,
    var name: String,
    /** The telephone for a client, the identifier for staff. */
    val login: String,
    val telephone: String,
    var password: String,
    var email: String? = null,
    var genre: String? = null,
    var photo: String? = null,
    var pieceRecto: String? = null,
    var pieceVerso: String? = null,
) {
    fun toClientUser() = ClientUser(id, name, telephone, email, genre, null, photo, pieceRecto, pieceVerso)
    fun toStaffUser() = StaffUser(id, name, role)
}

class CourseRecord(
    val id: String,
    val code: String,
    val clientId: String,
    val chauffeurId: String,
    val serviceId: String,
    val vehiculeId: String?,
    val lieuCourse: LieuCourse,
    val dateCourse: String,
    val reduction: Double?,
    @Volatile var status: String = "PENDING",
    @Volatile var raison: String? = null,
    @Volatile var modePaiement: String? = null,
    @Volatile var endDateTime: String? = null,
) {
    fun toCourse() = Course(id, code, status)
    val isActive get() = status in ACTIVE_STATUSES
}

val ACTIVE_STATUSES = setOf("PENDING", "WAITING", "STARTED")

class Pairing(val id: String, val accountId: String, val number: Int, val qrToken: String, @Volatile var status: String)

/** A named place of the gazetteer. */
class Place(val name: String, val lat: Double, val lon: Double)

/** Great-circle distance in km between two points given in degrees. */
fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val rad = Math.PI / 180
    val h = sin((lat2 - lat1) * rad / 2).pow(2) + cos(lat1 * rad) * cos(lat2 * rad) * sin((lon2 - lon1) * rad / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}

class StubStore {
    private val random = SecureRandom()
    val accounts = ConcurrentHashMap<String, Account>()
    /** Session token -> account id. */
    val sessions = ConcurrentHashMap<String, String>()
    /** Telephone -> the OTP code sent and not yet used. */
    val otps = ConcurrentHashMap<String, String>()
    /** Telephone -> the code that verified it (what register checks). */
    val verifiedCodes = ConcurrentHashMap<String, String>()
    /** OTP token -> telephone (what course creation checks). */
    val otpTokens = ConcurrentHashMap<String, String>()
    val pairings = ConcurrentHashMap<String, Pairing>()
    val courses = CopyOnWriteArrayList<CourseRecord>()
    val resources = ConcurrentHashMap<String, Pair<ByteArray, ContentType>>()
    val installs = ConcurrentHashMap<String, String>()
    val positions = ConcurrentHashMap<String, List<Double>>()
    /** Every change of a course, for the client's, the course's and the staff streams. */
    val courseChanges = MutableSharedFlow<CourseRecord>(extraBufferCapacity = 256)

    val services = listOf(
        Service("srv-ville", "Course en ville", "COURSE"),
        Service("srv-aeroport", "Transfert aéroport", "COURSE"),
        Service("srv-location", "Location à la journée", "LOCATION"),
    )
    val vehicules = listOf(
        Vehicule("veh-1", "Toyota Corolla", listOf("srv-ville", "srv-aeroport")),
        Vehicule("veh-2", "Hyundai H1", listOf("srv-aeroport", "srv-location")),
        Vehicule("veh-3", "Toyota Land Cruiser", listOf("srv-location")),
    )
    /** Partenaire id -> its vehicles, by the catalog's vehicle ids. */
    val fleet = mapOf("prt-1" to listOf(StaffVehicule("veh-1", "NE-1234-A"), StaffVehicule("veh-2", "NE-5678-B")))
    val coupons = mapOf("BIENVENUE" to 10.0, "ICAB20" to 20.0)
    val messages = listOf(
        Message("msg-1", "Bienvenue", "Merci d'avoir choisi iCab."),
        Message("msg-2", "Aéroport", "Les transferts aéroport sont disponibles jour et nuit."),
    )
    val releases = mapOf(
        "desktop" to AppRelease(versionCode = 5, minSupportedVersionCode = 3, mandatory = false),
        "android" to AppRelease(versionCode = 12, minSupportedVersionCode = 10, mandatory = false),
    )
    val places = listOf(
        Place("Aéroport Diori Hamani, Niamey, Niger", 13.4815, 2.1836),
        Place("Grand Marché, Niamey, Niger", 13.5137, 2.1098),
        Place("Palais des Congrès, Niamey, Niger", 13.5090, 2.1040),
        Place("Stade Général Seyni Kountché, Niamey, Niger", 13.5240, 2.0880),
        Place("Université Abdou Moumouni, Niamey, Niger", 13.5000, 2.0950),
        Place("Pont Kennedy, Niamey, Niger", 13.5010, 2.1130),
        Place("Gare routière, Zinder, Niger", 13.8050, 8.9880),
    )

    init {
        listOf(
            Account("chf-1", ROLE_CHAUFFEUR, "Issa Chauffeur", "chauffeur", "+22790000010", "chauffeur123"),
            Account("prt-1", ROLE_PARTENAIRE, "Awa Partenaire", "partenaire", "+22790000020", "partenaire123"),
        ).forEach { accounts[it.id] = it }
    }

    fun newId(): String = UUID.randomUUID().toString()

    fun randomInt(from: Int, until: Int): Int = from + random.nextInt(until - from)

    /** The code sent to [telephone]: the one still unused, or a new random 6-digit code, printed (the SMS). */
    fun sendOtp(telephone: String): String {
        val code = otps.computeIfAbsent(telephone) { "%06d".format(random.nextInt(1_000_000)) }
        println("[icab-stub] OTP for $telephone: $code")
        return code
    }

    /** Uses up the OTP of [telephone] when [code] is it; refuses otherwise. */
    fun checkOtp(telephone: String, code: String) {
        if (code.isBlank() || !otps.remove(telephone, code)) invalid("Code OTP incorrect.")
    }

    fun findByLogin(login: String, staff: Boolean): Account? =
        accounts.values.firstOrNull { it.login == login && (it.role != ROLE_CLIENT) == staff }

    fun findByTelephone(telephone: String, staff: Boolean): Account? =
        accounts.values.firstOrNull { it.telephone == telephone && (it.role != ROLE_CLIENT) == staff }

    fun openSession(account: Account): String = newId().also { sessions[it] = account.id }

    /** The account behind [token], whatever its role: NO_SESSION without one, INVALID_SESSION for an unknown one. */
    private fun anyAccount(token: String?): Account {
        token ?: throw ApiFailure(HttpStatusCode.Unauthorized, "NO_SESSION", "Session absente.")
        return sessions[token]?.let { accounts[it] }
            ?: throw ApiFailure(HttpStatusCode.Unauthorized, "INVALID_SESSION", "Session invalide ou expirée.")
    }

    /** The account behind [token], on the client ([staff] false) or staff side. */
    fun account(token: String?, staff: Boolean): Account {
        val account = anyAccount(token)
        if ((account.role != ROLE_CLIENT) != staff) notAuthorized("Espace non autorisé pour ce compte.")
        return account
    }

    fun store(key: String, bytes: ByteArray, type: String?): String {
        resources[key] = bytes to (type?.let { ContentType.parse(it) } ?: ContentType.Application.OctetStream)
        return key
    }

    /** `/resource?url=KEY`, for any signed-in account. */
    fun resource(token: String?, key: String?): Pair<ByteArray, ContentType> {
        anyAccount(token)
        return resources[key ?: invalid("Paramètre url manquant.")] ?: notFound("Ressource introuvable.")
    }

    fun course(id: String): CourseRecord = courses.firstOrNull { it.id == id } ?: notFound("Course introuvable.")

    fun changed(course: CourseRecord) {
        courseChanges.tryEmit(course)
    }
}
