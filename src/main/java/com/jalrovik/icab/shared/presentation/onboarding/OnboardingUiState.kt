package com.jalrovik.icab.shared.presentation.onboarding

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.presentation.BaseUiState

/**
 * sessionValid: null until checkSession() has answered. otpSent / otpVerified: the sign-up
 * steps done; loggedIn once registered and logged in.
 */
data class OnboardingUiState(
    val sessionValid: Boolean? = null,
    val otpSent: Boolean = false,
    val otpVerified: Boolean = false,
    val loggedIn: Boolean = false,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
