/*
 * Immutable screen state for booking. It carries the draft, the service and vehicle lists,
 * geocoding suggestions, a distance and optional route, and a route-only loading flag kept apart
 * from the shared isLoading. It also holds an error and the code returned once a course is
 * created.
 */
package com.jalrovik.icab.shared.presentation.booking

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.data.model.RouteResult
import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.data.model.Vehicule
import com.jalrovik.icab.shared.presentation.BaseUiState

data class BookingUiState(
    val draft: BookingDraft = BookingDraft(),
    val availableServices: List<Service> = emptyList(),
    val availableVehicules: List<Vehicule> = emptyList(),
    val geocodeResults: List<Lieu> = emptyList(),
    val distanceKm: Double? = null,
    val route: RouteResult? = null,
    val routeLoading: Boolean = false,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    val createdCourseCode: String? = null,
) : BaseUiState
