/*
 * Turns exceptions into AppErrors: every network failure gets the fixed Network text, and other
 * failures keep the exception's message or a fallback.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.AppError

/** The [AppError]s that a thrown exception becomes in ApiClient.execute and CouponsApi. */
fun networkAppError(e: Throwable): AppError = AppError.Network()

fun parsingAppError(e: Throwable): AppError =
    AppError.Server("Réponse serveur illisible : ${e.message ?: e::class.simpleName}")

fun unexpectedAppError(e: Throwable): AppError = AppError.Server(e.message ?: "Erreur inattendue.")
