// Example host program: starts the module as the client app does and drives one path through it
// against the backend at ICAB_API_URL: sign up with an OTP, log in, book a course, list the courses.
package com.jalrovik.icab.example

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.BuildInfo
import com.jalrovik.icab.shared.data.api.ApiConfig
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.HeureCourse
import com.jalrovik.icab.shared.data.model.LieuCourse
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.di.initKoin
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.domain.repository.GeocodeRepository
import com.jalrovik.icab.shared.domain.repository.ServiceRepository
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext

/** The data of [result], or the end of the program with its error. */
fun <T> check(step: String, result: ApiResult<T>): T = when (result) {
    is ApiResult.Success -> result.data.also { println("$step: ok") }
    is ApiResult.Failure -> error("$step failed: ${result.error}")
}

/** `Example TELEPHONE [OTP]`: without OTP, the code printed by the backend is read from the console. */
fun main(args: Array<String>) = runBlocking {
    // The override is applied before initKoin starts the module; when ICAB_API_URL is unset,
    // ApiConfig keeps its own base URL.
    System.getenv("ICAB_API_URL")?.let { ApiConfig.overrideBaseUrl(it) }
    // initKoin starts the global Koin context that every koin.get below reads, with this host
    // declared as the desktop platform at version code 1.
    initKoin(BuildInfo(platform = "desktop", versionCode = 1))
    val koin = GlobalContext.get()
    val auth = koin.get<AuthRepository>()
    // Without a phone argument, a new number is built from the fixed prefix and a random 8-digit
    // block drawn from 10_000_000..99_999_999, so each run tries a different number.
    val telephone = args.firstOrNull() ?: "+227${(10_000_000..99_999_999).random()}"
    // The same password is sent as both password and confirmation at sign-up and again at login,
    // so these uses must stay in step.
    val password = "secret123"

    // check ends the program at the first failed step, so each later step runs only after all
    // earlier ones succeeded.
    check("send OTP to $telephone", auth.sendOtp(telephone))
    // The OTP comes from the second argument; otherwise it is read from the console and trimmed.
    val otp = args.getOrNull(1) ?: run { print("OTP received: "); readln().trim() }
    // The token from OTP verification is kept for the booking below, which sends it with the
    // course request.
    val otpToken = check("verify OTP", auth.verifyOtp(telephone, otp)).token
    val piece = FileBytes(byteArrayOf(1, 2, 3), "recto.png", "image/png")
    // The arguments are positional: name, telephone, no email, no genre, type PARTICULIER,
    // password twice, piece type and number, the verified OTP, and the recto file, with no verso.
    check("register", auth.register(RegisterPayload("Exemple Client", telephone, null, null, "PARTICULIER",
        password, password, "CNI", "NE-0001", otp, piece)))
    println("logged in as " + check("login", auth.login(telephone, password)).user.noms)

    // first() throws if the COURSE category lists no service, which ends the run like a failed
    // check.
    val service = check("services", koin.get<ServiceRepository>().listServices("COURSE")).first()
    val geocode = koin.get<GeocodeRepository>()
    // The first match of each search becomes the departure and the arrival Lieu; an empty answer
    // makes first() throw.
    val depart = check("geocode departure", geocode.search("Grand Marché")).first()
    val arrivee = check("geocode arrival", geocode.search("Aéroport")).first()
    val courses = koin.get<CourseRepository>()
    // The current instant as an ISO-8601 string serves as both the course date and the departure
    // time.
    val date = kotlinx.datetime.Clock.System.now().toString()
    // The booking uses the first service, puts the departure in lieuCentral and the arrival in
    // lieuAller, and sends no comments or coupon.
    val created = check("book ${service.nom}", courses.createCourse(otpToken,
        CreateCourseRequest(service.id, date, HeureCourse(date), LieuCourse(depart, arrivee), null, null)))
    println("booked course: ${created.code}")
    // listCourses is called without arguments, and each course's code and status is printed.
    check("list courses", courses.listCourses()).courses.forEach { println("  ${it.code} ${it.status}") }
    koin.close()
}
