/*
 * Models the booking request and the course answers, with places as Lieu values whose fields all
 * default to null. A booking combines a service id, a date, a departure time in HeureCourse and
 * the places in LieuCourse; comments, coupon and vehicle are optional.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Lieu(
    val nom: String? = null,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val displayName: String? = null,
)

/**
 * In the example program, lieuCentral holds the departure and lieuAller the arrival; zone defaults
 * to an empty list.
 */
@Serializable
data class LieuCourse(val lieuCentral: Lieu? = null, val lieuAller: Lieu? = null, val zone: List<Lieu> = emptyList())

@Serializable
data class HeureCourse(val dateDepart: String)

@Serializable
data class CreateCourseRequest(
    val serviceId: String,
    val dateCourse: String,
    val heureCourse: HeureCourse,
    val lieuCourse: LieuCourse,
    val commentaires: String? = null,
    val couponCode: String? = null,
    val vehiculeId: String? = null,
)

@Serializable
data class CreateCourseResponse(val id: String, val code: String)

@Serializable
data class CancelCourseResponse(val status: String? = null)

@Serializable
data class PositionReportResponse(val message: String? = null)

@Serializable
data class Course(val id: String, val code: String, val status: String)

/**
 * page and totalPages let a caller page through the history: page 1 of totalPages 3 leaves two
 * more pages to request.
 */
@Serializable
data class CoursesPage(val courses: List<Course>, val page: Int, val totalPages: Int)

/** The staff apps' page of courses has the client's shape. */
typealias StaffCoursesPage = CoursesPage

/**
 * The route comes back as a distance in kilometres plus its points as Lieu values; geometry
 * defaults to an empty list.
 */
@Serializable
data class RouteResult(val distanceKm: Double, val geometry: List<Lieu> = emptyList())

@Serializable
data class DashboardChauffeur(val coursesEnCours: Int, val coursesTerminees: Int)

@Serializable
data class DashboardPartenaire(val vehicules: Int, val coursesEnCours: Int)

@Serializable
data class StaffVehicule(val id: String, val immatriculation: String)
