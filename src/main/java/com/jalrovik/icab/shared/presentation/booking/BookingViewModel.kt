/*
 * Drives the booking screen around one MutableStateFlow of BookingUiState: methods write choices
 * into the draft and launch viewModelScope coroutines that call repositories, folding each
 * ApiResult back with update. Setting an endpoint recomputes a straight-line distance and drops
 * any route, which computeRoute later replaces with the routed figure. Choosing a service reloads
 * vehicles for its category. submitCourse checks the draft, builds the request from a zone
 * centroid for LOCATION or the two endpoints otherwise, and stores the returned course code.
 */
package com.jalrovik.icab.shared.presentation.booking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.HeureCourse
import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.data.model.LieuCourse
import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.data.model.Vehicule
import com.jalrovik.icab.shared.data.model.isServiceActif
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.CouponRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.domain.repository.GeocodeRepository
import com.jalrovik.icab.shared.domain.repository.RoutingRepository
import com.jalrovik.icab.shared.domain.repository.ServiceRepository
import com.jalrovik.icab.shared.domain.repository.VehiculeRepository
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * Orchestration du processus de réservation.
 */
class BookingViewModel(
    private val serviceRepo: ServiceRepository,
    private val vehiculeRepo: VehiculeRepository,
    private val courseRepo: CourseRepository,
    private val geocodeRepo: GeocodeRepository,
    private val couponRepo: CouponRepository,
    private val authRepo: AuthRepository,
    private val routingRepo: RoutingRepository,
    private val session: SessionManager,
) : ViewModel() {

    /**
     * Every mutation goes through update, so coroutine results merge into the latest state rather
     * than an older snapshot.
     */
    private val _state = MutableStateFlow(BookingUiState())
    val state = _state.asStateFlow()

    // ── Services ───────────────────────────────────────────────────────────

    fun loadServices() {
        // Loading is flagged and the old error cleared before the coroutine starts; success or
        // failure then clears isLoading.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = serviceRepo.listServices()) {
                is ApiResult.Success -> _state.update { it.copy(availableServices = r.data, isLoading = false) }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }

    /** Charge les services d'une catégorie précise. */
    fun loadServicesFor(categorie: String) {
        // Same flow as loadServices except that the category is passed to listServices.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = serviceRepo.listServices(categorie)) {
                is ApiResult.Success -> _state.update { it.copy(availableServices = r.data, isLoading = false) }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }

    fun selectService(service: Service) {
        // The current vehicle is kept only when isServiceActif returns true for it and the new
        // service; otherwise, or when none was chosen, it becomes null.
        _state.update {
            // Reset véhicule si incompatible avec le nouveau service.
            val keepVehicule = it.draft.vehicule?.takeIf { v ->
                isServiceActif(v, service)
            }
            it.copy(draft = it.draft.copy(service = service, vehicule = keepVehicule))
        }
        // Runs after the draft update, so the vehicle list follows the new selection.
        loadVehicules(service.categorie)
    }

    // ── Véhicules ──────────────────────────────────────────────────────────

    fun loadVehicules(categorie: String? = state.value.draft.service?.categorie) {
        // The default category is read from state at call time and may be null. isLoading is not
        // touched, and a failure only sets error, leaving the previous list in place.
        viewModelScope.launch {
            when (val r = vehiculeRepo.listVehicules(categorie)) {
                is ApiResult.Success -> _state.update { it.copy(availableVehicules = r.data) }
                is ApiResult.Failure -> _state.update { it.copy(error = r.error) }
            }
        }
    }

    fun selectVehicule(vehicule: Vehicule) {
        _state.update { it.copy(draft = it.draft.copy(vehicule = vehicule)) }
    }

    // ── Géocodage (autocomplétion + reverse) ───────────────────────────────

    fun searchPlaces(query: String) {
        // Queries under three characters clear the suggestions without a request; longer ones ask
        // for at most eight results.
        if (query.length < 3) { _state.update { it.copy(geocodeResults = emptyList()) }; return }
        viewModelScope.launch {
            when (val r = geocodeRepo.search(query, limit = 8)) {
                is ApiResult.Success -> _state.update { it.copy(geocodeResults = r.data) }
                is ApiResult.Failure -> _state.update { it.copy(error = r.error) }
            }
        }
    }

    // ── Ciblage sur carte ──────────────────────────────────────────────────

    /** Reverse géocode la position → lieu de départ ou d'arrivée. */
    fun reverseGeocode(latitude: Double, longitude: Double, asDeparture: Boolean) {
        // asDeparture picks which endpoint receives the place; success recomputes the distance and
        // drops the route, while failure leaves the draft unchanged.
        viewModelScope.launch {
            when (val r = geocodeRepo.reverse(latitude, longitude)) {
                is ApiResult.Success -> {
                    _state.update {
                        val newDraft = if (asDeparture)
                            it.draft.copy(lieuDepart = r.data)
                        else
                            it.draft.copy(lieuArrivee = r.data)
                        it.copy(draft = newDraft).recomputeDistance()
                    }
                }
                is ApiResult.Failure -> _state.update { it.copy(error = r.error) }
            }
        }
    }

    /**
     * Either endpoint setter recomputes the haversine distance, which stays null until both
     * endpoints have coordinates.
     */
    fun setDepart(lieu: Lieu) =
        _state.update { it.copy(draft = it.draft.copy(lieuDepart = lieu)).recomputeDistance() }

    fun setArrivee(lieu: Lieu) =
        _state.update { it.copy(draft = it.draft.copy(lieuArrivee = lieu)).recomputeDistance() }

    /**
     * Zone points carry only coordinates and an empty address, and do not affect distanceKm or
     * route.
     */
    fun addZonePoint(latitude: Double, longitude: Double) =
        _state.update {
            val pts = it.draft.zonePoints + Lieu(address = "", latitude = latitude, longitude = longitude)
            it.copy(draft = it.draft.copy(zonePoints = pts))
        }

    fun updateZonePoint(index: Int, latitude: Double, longitude: Double) =
        _state.update {
            val pts = it.draft.zonePoints.toMutableList()
            // An index outside the list is ignored, leaving the points unchanged.
            if (index in pts.indices) pts[index] = Lieu(address = "", latitude = latitude, longitude = longitude)
            it.copy(draft = it.draft.copy(zonePoints = pts))
        }

    /**
     * On an empty zone dropLast(1) yields an empty list again.
     */
    fun removeLastZonePoint() =
        _state.update { it.copy(draft = it.draft.copy(zonePoints = it.draft.zonePoints.dropLast(1))) }

    fun clearZone() =
        _state.update { it.copy(draft = it.draft.copy(zonePoints = emptyList())) }

    /** Date de départ ISO (absente = maintenant). */
    fun setDateDepart(isoDateTime: String) =
        _state.update { it.copy(draft = it.draft.copy(dateDepart = isoDateTime)) }

    // ── Coupons ─────────────────────────────────────────────────────────────

    fun validateCoupon(code: String) {
        // Without an authenticated session carrying a phone number, this returns at once with no
        // loading flag and no error.
        val phone = (session.state.value as? SessionState.Authenticated)?.user?.telephone ?: return
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = couponRepo.validate(code, phone)) {
                is ApiResult.Success -> _state.update {
                    // Code and response are stored only on success; submitCourse later sends the
                    // code only if that response has valid set to true.
                    it.copy(
                        draft = it.draft.copy(couponCode = code, couponValidation = r.data),
                        isLoading = false,
                    )
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }

    /**
     * Calcul de l'itinéraire routier entre départ et arrivée ;
     * met à jour la distance et la géométrie.
     */
    fun computeRoute() {
        // Coordinates are captured at call time, so the request targets the endpoints as they were
        // then.
        val d = state.value.draft
        val depLat = d.lieuDepart?.latitude
        val depLng = d.lieuDepart?.longitude
        val arrLat = d.lieuArrivee?.latitude
        val arrLng = d.lieuArrivee?.longitude
        // Any missing coordinate ends the call without setting routeLoading.
        if (depLat == null || depLng == null || arrLat == null || arrLng == null) return
        _state.update { it.copy(routeLoading = true) }
        viewModelScope.launch {
            when (val r = routingRepo.route(depLat, depLng, arrLat, arrLng)) {
                is ApiResult.Success -> _state.update {
                    // The routed distance overwrites the straight-line one; failure only clears
                    // routeLoading, keeping the haversine distance and setting no error.
                    it.copy(distanceKm = r.data.distanceKm, route = r.data, routeLoading = false)
                }
                is ApiResult.Failure -> _state.update { it.copy(routeLoading = false) }
            }
        }
    }

    // ── Validation finale ──────────────────────────────────────────────────

    fun submitCourse(otpToken: String) {
        val d = state.value.draft
        // With no chosen date the current instant is used as an ISO-8601 string, and the same
        // value fills both the date field and HeureCourse.
        val date = d.dateDepart ?: Clock.System.now().toString()
        // Checks run in order and the first failure sets InvalidEntries and returns: service
        // first, then three or more zone points for LOCATION or both endpoints otherwise.
        val service = d.service ?: run {
            _state.update { it.copy(error = AppError.InvalidEntries("Service obligatoire.")) }
            return
        }
        val isLocation = service.categorie == "LOCATION"

        // Location : zone d'utilisation requise (≥3 points) ; autres : départ/arrivée.
        if (isLocation && d.zonePoints.size < 3) {
            _state.update {
                it.copy(
                    error = AppError.InvalidEntries("Délimitez la zone d'utilisation avec au moins 3 points.")
                )
            }
            return
        }
        if (!isLocation && (d.lieuDepart == null || d.lieuArrivee == null)) {
            _state.update { it.copy(error = AppError.InvalidEntries("Service et lieux sont obligatoires.")) }
            return
        }

        // For LOCATION the central place is the plain average of zone latitudes and longitudes, a
        // missing coordinate counting as 0.0; points (0,0), (0,2), (2,0) give about (0.667,
        // 0.667). lieuAller is sent at 0.0, 0.0 with an empty address.
        val lieuCourse = if (isLocation) {
            // Centre géométrique de la zone comme lieu central + polygone.
            val zone = d.zonePoints
            LieuCourse(
                lieuCentral = Lieu(
                    address = "Zone d'utilisation",
                    latitude = zone.map { it.latitude ?: 0.0 }.average(),
                    longitude = zone.map { it.longitude ?: 0.0 }.average(),
                ),
                lieuAller = Lieu(address = "", latitude = 0.0, longitude = 0.0),
                zone = zone,
            )
        } else {
            // Other categories send departure as the central place and arrival as lieuAller, with
            // no zone.
            LieuCourse(lieuCentral = d.lieuDepart, lieuAller = d.lieuArrivee)
        }

        // The coupon code is sent only after a valid validation, otherwise null; vehiculeId is
        // null when no vehicle was chosen.
        val request = CreateCourseRequest(
            service.id,
            date,
            HeureCourse(dateDepart = date),
            lieuCourse,
            d.commentaires,
            d.couponCode.takeIf { d.couponValidation?.valid == true },
            vehiculeId = d.vehicule?.id,
        )
        // Validation failures return before this point, so isLoading is raised only for a request
        // actually sent.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = courseRepo.createCourse(otpToken, request)) {
                is ApiResult.Success -> _state.update {
                    // Success stores the course code, which stays set until reset; failure keeps
                    // the draft and sets error.
                    it.copy(isLoading = false, createdCourseCode = r.data.code)
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }

    /**
     * Clears only the error; loading flags and draft are untouched.
     */
    fun dismissError() = _state.update { it.copy(error = null) }
    /**
     * Replaces the whole state, discarding draft, lists, route and any created course code.
     */
    fun reset() { _state.value = BookingUiState() }
}

/** Recomputes the straight-line distance (haversine) between the draft's endpoints; clears the cached route. */
private fun BookingUiState.recomputeDistance(): BookingUiState {
    // Each missing endpoint or coordinate returns early with both distance and route cleared.
    val a = draft.lieuDepart ?: return copy(distanceKm = null, route = null)
    val b = draft.lieuArrivee ?: return copy(distanceKm = null, route = null)
    val lat1 = a.latitude ?: return copy(distanceKm = null, route = null)
    val lng1 = a.longitude ?: return copy(distanceKm = null, route = null)
    val lat2 = b.latitude ?: return copy(distanceKm = null, route = null)
    val lng2 = b.longitude ?: return copy(distanceKm = null, route = null)
    // The route is nulled even here because it described the previous endpoints.
    return copy(
        distanceKm = haversineKm(lat1, lng1, lat2, lng2),
        route = null, // invalidate cached route when endpoints change
    )
}

/**
 * Great-circle distance between two points in degrees. For (0, 0) to (0, 1): dLng is about
 * 0.017453 rad, a about 7.615e-5, and c about 0.017453, giving about 111.19 km.
 */
private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // Mean Earth radius in kilometres, which sets the unit of the result.
    val r = 6371.0
    val dLat = (lat2 - lat1).toRadians()
    val dLng = (lng2 - lng1).toRadians()
    val a = sin(dLat / 2).pow(2) +
        cos(lat1.toRadians()) * cos(lat2.toRadians()) * sin(dLng / 2).pow(2)
    // Gives the central angle in radians; identical points give a = 0 and a distance of 0.
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return r * c
}

/**
 * Degrees to radians, so 180.0 becomes PI.
 */
private fun Double.toRadians(): Double = this * PI / 180.0
