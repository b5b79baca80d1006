/*
 * Models the answer wrapper; data, error and both error fields default to null, so an envelope
 * with only success still decodes.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Every backend answer: `{ success, data, error { name, message } }`. */
@Serializable
data class ApiEnvelope<T>(
    val success: Boolean,
    val data: T? = null,
    val error: ApiErrorBody? = null,
)

@Serializable
data class ApiErrorBody(val name: String? = null, val message: String? = null)
