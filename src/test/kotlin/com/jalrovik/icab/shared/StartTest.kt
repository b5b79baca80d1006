/*
 * Starts dependency injection the way each app start does, then resolves every definition of the
 * modules that start loads, so any binding that cannot be built fails the test. The staff start is
 * checked once per role module over the same core module.
 */
package com.jalrovik.icab.shared

import com.jalrovik.icab.shared.core.BuildInfo
import com.jalrovik.icab.shared.di.chauffeurModule
import com.jalrovik.icab.shared.di.initKoin
import com.jalrovik.icab.shared.di.initStaffKoin
import com.jalrovik.icab.shared.di.partenaireModule
import com.jalrovik.icab.shared.di.sharedModule
import com.jalrovik.icab.shared.di.staffCoreModule
import com.jalrovik.icab.shared.di.viewModelModule
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.module.Module

class StartTest {

    @AfterEach
    fun stop() = stopKoin()

    @OptIn(KoinInternalApi::class)
    private fun resolveEveryDefinition(vararg modules: Module) {
        val koin = GlobalContext.get()
        val definitions = modules.flatMap { module -> module.mappings.values.map { it.beanDefinition } }
        // Getting each definition by its primary type and qualifier builds the instance, so a
        // missing dependency throws here; the definition's text labels a null result.
        definitions.forEach { assertNotNull(koin.get<Any>(it.primaryType, it.qualifier), it.toString()) }
    }

    @Test
    fun clientStartResolvesEverySharedAndViewModelDefinition() {
        initKoin(BuildInfo("desktop", 1))
        resolveEveryDefinition(sharedModule, viewModelModule)
    }

    @Test
    fun staffStartsResolveTheCoreAndEachRoleModule() {
        initStaffKoin(BuildInfo("desktop", 1), chauffeurModule)
        resolveEveryDefinition(staffCoreModule, chauffeurModule)
        // The global context holds one started app at a time, so the first staff start must be
        // stopped before the second; the AfterEach then stops only the second.
        stopKoin()
        initStaffKoin(BuildInfo("desktop", 1), partenaireModule)
        resolveEveryDefinition(staffCoreModule, partenaireModule)
    }
}
