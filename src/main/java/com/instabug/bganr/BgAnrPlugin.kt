/*
 * Connects Background ANR handling to the SDK plugin lifecycle, and does nothing below Android 11.
 * Most hooks post their work as tasks to one ordered IO executor. migrateSessions runs the session
 * migrator and then, in order, consents to cache cleansing, links the resulting incidents to their
 * sessions, reports session data readiness and starts detection. toggleEnabledState moves between
 * the enabled and disabled setups, starting or stopping snapshot capture, cache watchers and
 * cached data. The enabled flag is shared state: it gates startDetection and suppresses repeated
 * toggles.
 */
package com.instabug.bganr

import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread

import com.instabug.bganr.BgAnrServiceLocator as ServiceLocator
import com.instabug.commons.PluginDelegate
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.logWarning
import com.instabug.commons.models.Incident
import com.instabug.commons.snapshot.StateSnapshotCaptor
import com.instabug.commons.utils.SDKVersion
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.sessionV3.sync.allFilter
import com.instabug.library.sessionV3.sync.noneFilter
import com.instabug.library.util.threading.PoolProvider

internal class BgAnrPlugin : PluginDelegate {

    /**
     * Starts as true, so the first toggle only has an effect when the feature turns out to be
     * disabled.
     */
    private var enabled = true

    override fun onStart() {}

    override fun onFeatureStart() {
        // Each lifecycle hook checks the API level, because exit information for background ANRs
        // only exists from Android 11.
        if (!SDKVersion.isAtLeastR30()) return
        postBackgroundTask(FeatureStartTask(this))
    }

    override fun onContextReady(context: Context) {
        if (!SDKVersion.isAtLeastR30()) {
            logWarning("Instabug Background ANR is disabled because It's supported starting from Android 11.")
            return
        }

        addWatchers()
    }

    override fun onWake() {
        if (!SDKVersion.isAtLeastR30()) return
        logVerbose("BG ANRs-> Plugin is waking..")
        postBackgroundTask(WakeTask(this))
    }

    // Handled in a background thread
    override fun onContextAvailable(context: Context) {
        if (!SDKVersion.isAtLeastR30()) return
        postBackgroundTask(ContextAvailableTask(this))
    }

    // Background ANRs are registered under id 3 with the cache directories and captors
    private fun addWatchers() {
        ServiceLocator.crashesCacheDirectory.addWatcher(3)
        ServiceLocator.reproScreenshotsCacheDirectory.addWatcher(3)
    }

    @WorkerThread
    internal fun startSnapshotCapture() {
        ServiceLocator.captorsRegistry.start(3, StateSnapshotCaptor.Factory())
    }

    private fun consentWatchersOnCleansing() {
        ServiceLocator.crashesCacheDirectory.consentOnCleansing(3)
        ServiceLocator.reproScreenshotsCacheDirectory.consentOnCleansing(3)
    }

    @WorkerThread
    private fun stopSnapshotCapture() {
        // Stops the snapshot captor that was started under id 3 in startSnapshotCapture.
        ServiceLocator.captorsRegistry.stop(3, 1)
    }

    internal fun startDetection() {
        // While disabled, the network job is never started, even though migrateSessions always
        // calls this.
        if (!enabled) return
        ServiceLocator.networkJob.start()
    }

    private fun removeWatchers() {
        ServiceLocator.crashesCacheDirectory.removeWatcher(3)
        ServiceLocator.reproScreenshotsCacheDirectory.removeWatcher(3)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    @WorkerThread
    internal fun migrateSessions(context: Context) = ServiceLocator.createSessionMigrator().migrate(context).also {
        logVerbose("BG ANRs-> migration result $it")
        consentWatchersOnCleansing()
        // Link migrated incidents to their sessions
        reportMigratedAnrs(it)
        notifySessionDataReadiness(it)
        startDetection()
    }

    @WorkerThread
    private fun reportMigratedAnrs(result: MigrationResult) {
        result.incidents.forEach {
            ServiceLocator.sessionLinker.linkIncident(it.sessionId, it.metadata.uuid, it.type)
        }
        // With migrated sessions s1, s2 and s3 and one incident in s2, s2 is linked with its uuid,
        // while s1 and s3 are linked with a null incident id.
        val involvedSessions = result.incidents.map { it.sessionId }.toSet()
        (result.migratedSessions - involvedSessions).forEach {
            ServiceLocator.sessionLinker.linkIncident(it, null, Incident.Type.BG_ANR)
        }
    }

    @WorkerThread
    private fun notifySessionDataReadiness(result: MigrationResult) {
        // If any incident was found, noneFilter is reported; otherwise allFilter is used.
        val batchingFilter = if (result.incidents.isNotEmpty()) noneFilter else null
        InstabugCore.notifyV3SessionDataReadiness(batchingFilter ?: allFilter)
    }

    override fun onSdkCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        if (!SDKVersion.isAtLeastR30()) return
        // Only these three events start work, and each is handed to a background task.
        when (sdkCoreEvent) {
            is IBGSdkCoreEvent.FeaturesFetched -> {
                logVerbose("BG ANRs-> received features fetched")
                postBackgroundTask(FeaturesFetchedTask(sdkCoreEvent, this))
            }
            is IBGSdkCoreEvent.Features -> {
                logVerbose("BG ANRs-> received features")
                postBackgroundTask(FeaturesTask(this))
            }
            is IBGSdkCoreEvent.NetworkActivated -> {
                logVerbose("BG ANRs-> received network activated")
                postBackgroundTask(NetworkActivatedTask(this))
            }
            else -> { // No-op
                return
            }
        }
    }

    // Links the running session without an incident
    @WorkerThread
    private fun reportRunningSessionAnr() {
        InstabugCore.getRunningSession()?.let {
            ServiceLocator.sessionLinker.linkIncident(it.id, null, Incident.Type.BG_ANR)
        }
    }

    // Marks the running session as waiting for a Background ANR incident
    @WorkerThread
    internal fun reportRunningSessionIncident() {
        InstabugCore.getRunningSession()?.let {
            ServiceLocator.sessionLinker.markWaiting(it.id, Incident.Type.BG_ANR)
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    @WorkerThread
    internal fun toggleEnabledState() {
        // Avoid duplicate events
        if (ServiceLocator.featureAvailability.isEnabled == enabled) return

        when {
            ServiceLocator.featureAvailability.isEnabled -> {
                enabled = true
                logVerbose("BG ANRs-> enabled")

                // ANR detection will be started after context is available
                reportRunningSessionIncident()
                startSnapshotCapture()
                // Migration runs only when an application context is already known; the other
                // enable steps run regardless.
                ServiceLocator.applicationContext?.let(::migrateSessions)
                addWatchers()
            }
            else -> {
                enabled = false
                logVerbose("BG ANRs-> disabled")

                reportRunningSessionAnr()
                stopSnapshotCapture()
                // Disabling deletes the cached Background ANR files, so sessions recorded so far
                // won't be migrated.
                ServiceLocator.cacheDirectory.deleteFileDir()
                removeWatchers()

                // The warning is added only when the feature isn't available at all, not merely
                // turned off.
                if (!ServiceLocator.featureAvailability.isAvailable) {
                    logWarning(
                        "Background ANR wasn't enabled as the feature seems to be disabled for your Instabug company account. Please contact support for more information."
                    )
                }
            }
        }
    }

    // Runs the given operation on the ordered IO executor
    private fun postBackgroundTask(function: () -> Unit) {
        // Every task is posted under the same key, "bg-anr-op", on the ordered IO pool.
        PoolProvider.postOrderedIOTask("bg-anr-op", function)
    }
}
