/*
 * State of the partenaire's vehicle screen: the listed vehicles, empty until loaded, and the
 * selected one, null until chosen.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.StaffVehicule
import com.jalrovik.icab.shared.presentation.BaseUiState

data class PartenaireVehiculesUiState(
    val vehicules: List<StaffVehicule> = emptyList(),
    val selected: StaffVehicule? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
