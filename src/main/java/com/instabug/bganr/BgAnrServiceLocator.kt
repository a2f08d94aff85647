/*
 * Wires the BG ANR components together. The cache directory, the feature availability and the
 * config parser are each created once, lazily, on first access. Every other property performs a
 * new lookup in the core, commons, crashes or ANR locators on each read. Reading
 * commonsConfigurations builds the availability first, which fetches the crash and ANR
 * configuration providers at that moment. The two create functions return new objects on each call
 * and require API level R.
 */
package com.instabug.bganr

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.anr.configuration.AnrConfigurationProvider
import com.instabug.anr.di.AnrServiceLocator
import com.instabug.anr.network.AnrSyncJob
import com.instabug.commons.DefaultPlatformInfo
import com.instabug.commons.ExitInfoExtractor
import com.instabug.commons.PlatformInfo
import com.instabug.commons.caching.FileCacheDirectory
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.session.SessionLinker
import com.instabug.commons.snapshot.CaptorsRegistry
import com.instabug.crash.configurations.CrashConfigurationProvider
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.library.Instabug
import com.instabug.library.InstabugNetworkJob
import com.instabug.library.WatchableSpansCacheDirectory
import com.instabug.library.internal.servicelocator.CoreServiceLocator

/**
 * Dependency injection for the BG ANRs module. Backed by Commons DI
 */
object BgAnrServiceLocator {

    /**
     * The crashes cache directory is fetched once, when this lazy is first evaluated, and kept for
     * the life of the object.
     */
    private val cacheDirectoryLazy = lazy { BgAnrCacheDirectory(crashesCacheDirectory) }

    private val featureAvailabilityLazy = lazy { BgAnrFeatureAvailability(crashesConfigurations, anrConfigurations) }

    /**
     * The parser receives the same instance that featureAvailability returns, so the flags it
     * writes are visible through that property.
     */
    private val configParserLazy = lazy { BgAnrConfigParser(featureAvailability) }

    val applicationContext: Context?
        get() = Instabug.getApplicationContext()

    val networkJob: InstabugNetworkJob
        get() = AnrSyncJob.getInstance()

    val commonsConfigurations: ConfigurationsHandler
        get() = configParserLazy.value

    val cacheDirectory: FileCacheDirectory
        get() = cacheDirectoryLazy.value

    val featureAvailability: FeatureAvailability
        get() = featureAvailabilityLazy.value

    val crashesConfigurations: CrashConfigurationProvider
        get() = CrashesServiceLocator.getCrashConfigurationProvider()

    val anrConfigurations: AnrConfigurationProvider
        get() = AnrServiceLocator.getAnrConfigurationProvider()

    val crashesCacheDirectory: SessionCacheDirectory
        get() = CommonsLocator.getCrashesCacheDir()

    val reproScreenshotsCacheDirectory: WatchableSpansCacheDirectory
        get() = CoreServiceLocator.getReproScreenshotsCacheDir()

    val sessionLinker: SessionLinker
        get() = CommonsLocator.getSessionLinker()

    val captorsRegistry: CaptorsRegistry
        get() = CommonsLocator.getCaptorsRegistry()

    @RequiresApi(Build.VERSION_CODES.R)
    fun createPlatformInfo(): PlatformInfo = DefaultPlatformInfo()

    /**
     * Each call builds a new migrator with its own ExitInfoExtractor and platform info.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    fun createSessionMigrator(): SessionMigrator = AnrSessionMigrator(
        crashesCacheDirectory,
        ExitInfoExtractor(createPlatformInfo()),
        reproScreenshotsCacheDirectory,
    )
}
