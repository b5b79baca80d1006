/*
 * Defines the closed set of errors shown to the user, each carrying a French message. Fixed cases
 * are objects with built-in text, while Server and InvalidEntries carry the server's message.
 * appErrorFromServer picks the case from a server error name; for NO_SESSION, INVALID_SESSION,
 * NOT_AUTHORIZED and NOT_FOUND, the server's message is dropped in favour of the built-in text.
 */
package com.jalrovik.icab.shared.core

/** Errors shown to the user; each server error name maps to one of them. */
sealed class AppError {
    abstract val message: String

    /**
     * The default message lets callers build a Network error from an exception without supplying
     * any text.
     */
    data class Network(override val message: String = "Connexion impossible. Vérifiez votre réseau.") : AppError()
    data class Server(override val message: String) : AppError()
    data object NoSession : AppError() { override val message = "Vous n'êtes pas connecté." }
    data object InvalidSession : AppError() { override val message = "Votre session a expiré." }
    data object NotAuthorized : AppError() { override val message = "Action non autorisée." }
    data object NotFound : AppError() { override val message = "Élément introuvable." }
    data class InvalidEntries(override val message: String) : AppError()
}

/** Maps the `error.name` of a server envelope to its [AppError]; an unknown name is a [AppError.Server]. */
fun appErrorFromServer(code: String, message: String): AppError = when (code) {
    "NO_SESSION" -> AppError.NoSession
    "INVALID_SESSION" -> AppError.InvalidSession
    "NOT_AUTHORIZED" -> AppError.NotAuthorized
    "NOT_FOUND" -> AppError.NotFound
    "INVALID_ENTRIES" -> AppError.InvalidEntries(message)
    else -> AppError.Server(message)
}
