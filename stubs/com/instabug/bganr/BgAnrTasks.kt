// Stand-ins for BgAnrPlugin's background tasks (the SDK's task classes are missing): each runs one plugin step on the ordered IO queue.
package com.instabug.bganr

import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent

/** On feature start: capture state snapshots when enabled, else turn the feature off. */
internal class FeatureStartTask(private val plugin: BgAnrPlugin) : () -> Unit {
    override fun invoke() {
        if (BgAnrServiceLocator.featureAvailability.isEnabled) {
            plugin.reportRunningSessionIncident()
            plugin.startSnapshotCapture()
        } else {
            plugin.toggleEnabledState()
        }
    }
}

internal class WakeTask(private val plugin: BgAnrPlugin) : () -> Unit {
    override fun invoke() = plugin.startDetection()
}

/** Once the application context is there, previous sessions are migrated (when enabled). */
internal class ContextAvailableTask(private val plugin: BgAnrPlugin) : () -> Unit {
    override fun invoke() {
        if (!BgAnrServiceLocator.featureAvailability.isEnabled) return
        BgAnrServiceLocator.applicationContext?.let { plugin.migrateSessions(it) }
    }
}

internal class FeaturesFetchedTask(
    private val event: IBGSdkCoreEvent.FeaturesFetched,
    private val plugin: BgAnrPlugin
) : () -> Unit {
    override fun invoke() {
        BgAnrServiceLocator.commonsConfigurations.handleConfiguration(event.response)
        plugin.toggleEnabledState()
    }
}

internal class FeaturesTask(private val plugin: BgAnrPlugin) : () -> Unit {
    override fun invoke() = plugin.toggleEnabledState()
}

internal class NetworkActivatedTask(private val plugin: BgAnrPlugin) : () -> Unit {
    override fun invoke() = plugin.startDetection()
}
