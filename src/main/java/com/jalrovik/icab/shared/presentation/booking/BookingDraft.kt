/*
 * Holds the user's in-progress booking as an immutable value. Every field starts null or empty,
 * and the view model fills it in through copy as selections, places, zone points and coupon
 * results arrive.
 */
package com.jalrovik.icab.shared.presentation.booking

import com.jalrovik.icab.shared.data.model.Lieu
import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.data.model.ValidateCouponResponse
import com.jalrovik.icab.shared.data.model.Vehicule

data class BookingDraft(
    val service: Service? = null,
    val vehicule: Vehicule? = null,
    val lieuDepart: Lieu? = null,
    val lieuArrivee: Lieu? = null,
    val zonePoints: List<Lieu> = emptyList(),
    val dateDepart: String? = null,
    val couponCode: String? = null,
    val couponValidation: ValidateCouponResponse? = null,
    val commentaires: String? = null,
)
