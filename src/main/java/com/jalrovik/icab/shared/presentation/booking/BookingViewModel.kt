package com.jalrovik.icab.shared.presentation.booking

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Recomputes the straight-line distance (haversine) between the draft's endpoints; clears the cached route. */
private fun BookingUiState.recomputeDistance(): BookingUiState {
    // Any missing endpoint or coordinate yields no distance rather than keeping a stale one.
    val a = draft.lieuDepart ?: return copy(distanceKm = null, route = null)
    val b = draft.lieuArrivee ?: return copy(distanceKm = null, route = null)
    val lat1 = a.latitude ?: return copy(distanceKm = null, route = null)
    val lng1 = a.longitude ?: return copy(distanceKm = null, route = null)
    val lat2 = b.latitude ?: return copy(distanceKm = null, route = null)
    val lng2 = b.longitude ?: return copy(distanceKm = null, route = null)
    return copy(
        distanceKm = haversineKm(lat1, lng1, lat2, lng2),
        route = null, // invalidate cached route when endpoints change
    )
}

private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // Mean Earth radius in km. One degree of latitude gives about 6371 × π/180 ≈ 111.2 km.
    val r = 6371.0
    val dLat = (lat2 - lat1).toRadians()
    val dLng = (lng2 - lng1).toRadians()
    val a = sin(dLat / 2).pow(2) +
        cos(lat1.toRadians()) * cos(lat2.toRadians()) * sin(dLng / 2).pow(2)
    // Identical points give a = 0, hence 0 km.
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return r * c
}

private fun Double.toRadians(): Double = this * PI / 180.0
