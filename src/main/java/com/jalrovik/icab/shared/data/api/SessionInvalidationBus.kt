/*
 * Passes a "session rejected" signal to one registered callback. @Volatile makes a newly set
 * handler visible to other threads, and notifyInvalid does nothing until a handler is set.
 */
package com.jalrovik.icab.shared.data.api

/**
 * Carries "the server rejected the session" from the API layer to the session manager that
 * registered its handler (the last one registered wins).
 */
object SessionInvalidationBus {
    @Volatile
    private var handler: (() -> Unit)? = null

    fun setHandler(handler: () -> Unit) {
        this.handler = handler
    }

    fun notifyInvalid() {
        handler?.invoke()
    }
}
