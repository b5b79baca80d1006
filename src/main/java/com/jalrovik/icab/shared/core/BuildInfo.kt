/*
 * Holds the host's build details, and generateUuid returns a new random UUID string on each call.
 */
package com.jalrovik.icab.shared.core

import java.util.UUID

/** What the host app tells the module about its build: its platform key and version code. */
data class BuildInfo(val platform: String, val versionCode: Int)

fun generateUuid(): String = UUID.randomUUID().toString()
