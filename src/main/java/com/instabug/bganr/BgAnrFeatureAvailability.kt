/*
 * Decides whether BG ANR capture runs by combining SDK, crash-reporting and ANR enablement with a
 * persisted availability flag.
 */
package com.instabug.bganr

import com.instabug.anr.configuration.AnrConfigurationProvider
import com.instabug.commons.preferences.crashesPreferences
import com.instabug.crash.configurations.CrashConfigurationProvider
import com.instabug.library.Instabug

/**
 * Default [FeatureAvailability] backed by the crash and ANR configurations and
 * the persisted BG ANR availability.
 */
class BgAnrFeatureAvailability(
    private val crashesConfigurationsProvider: CrashConfigurationProvider,
    private val anrConfigurationsProvider: AnrConfigurationProvider
) : FeatureAvailability {

    private val preferences = crashesPreferences(bgAnrAvailabilitySpec())

    /**
     * Reads and writes go through the crashes preferences, so a value written by the config parser
     * persists across launches.
     */
    override var isAvailable: Boolean by preferences

    /**
     * True only when all four checks pass. The && chain stops at the first false, so the later
     * providers are not queried.
     */
    override val isEnabled: Boolean
        get() = Instabug.isEnabled() &&
            crashesConfigurationsProvider.isCrashReportingEnabled() &&
            anrConfigurationsProvider.isAnrEnabled() &&
            isAvailable
}
