/*
 * Exposes a Koin module whose single definition makes every injection share one SecureStorage
 * instance.
 */
package com.jalrovik.icab.shared.di

import com.jalrovik.icab.shared.data.storage.SecureStorage
import org.koin.core.module.Module
import org.koin.dsl.module

private val platformModule = module {
    single { SecureStorage() }
}

fun getPlatformModule(): Module = platformModule
