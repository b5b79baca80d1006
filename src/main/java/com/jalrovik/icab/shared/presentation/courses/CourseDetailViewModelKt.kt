package com.jalrovik.icab.shared.presentation.courses

/**
 * Seven seconds between polls, given in milliseconds.
 */
private const val POLL_INTERVAL_MS = 7_000L
