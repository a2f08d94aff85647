/*
 * Finds background ANRs left behind by earlier sessions on Android 11 and later, then turns the
 * confirmed ones into stored incidents. Each session's baseline trace file acts as a progress
 * marker. It is renamed to trace-vld.txt once a matching exit record is found, and to
 * trace-mig.txt once the session is done, so later launches skip it. Old sessions are sorted by
 * start time, newest first, and each one is checked against exit records that came before the next
 * newer session began. Every old directory name is returned, whether or not it produced an
 * incident.
 */
package com.instabug.bganr

import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread

import com.instabug.anr.cache.AnrInternal
import com.instabug.anr.model.BgAnr
import com.instabug.anr.model.FileAnrIncidentFactory
import com.instabug.commons.ExitInfo
import com.instabug.commons.ExitInfoExtractor
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.caching.SessionCacheFiles
import com.instabug.commons.caching.getOldSpanDir
import com.instabug.commons.isAnr
import com.instabug.commons.isForeground
import com.instabug.commons.logging.getOrLogError
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.runOrLog
import com.instabug.commons.matchesTrace
import com.instabug.commons.models.IncidentMetadata
import com.instabug.commons.snapshot.StateSnapshotCaptor
import com.instabug.commons.snapshot.rename
import com.instabug.library.SpansCacheDirectory
import com.instabug.library.model.State

import java.io.File
import java.io.FileInputStream
import java.io.ObjectInputStream

@RequiresApi(Build.VERSION_CODES.R)
internal class AnrSessionMigrator(
    private val crashesCacheDir: SessionCacheDirectory,
    private val exitInfoExtractor: ExitInfoExtractor,
    private val reproScreenshotsDir: SpansCacheDirectory
) : SessionMigrator {

    @WorkerThread
    override fun migrate(ctx: Context): MigrationResult {
        // Read once, outside runCatching, so the success result and the fallback result report the
        // same directory names.
        val directories = crashesCacheDir.oldSessionsDirectories

        return runCatching {
            // Persist a baseline file for the current session so it can be validated later
            val currentSession = crashesCacheDir.currentSessionDirectory
            logVerbose("BG ANRs-> Current session id: ${currentSession?.name}")

            // Creating the baseline now lets a later launch check this session once it has become
            // an old session.
            currentSession?.let { createBaselineFile(it) }

            // Sessions are walked from newest to oldest, each one ends where the newer one started
            var sessionEndTime = Long.MAX_VALUE
            // The sort waits for every element, and then each session is validated before
            // sessionEndTime moves to its start. For example, with starts 100 and 200, the 200
            // session is checked with end Long.MAX_VALUE, and the 100 session only with exit
            // records stamped before 200.
            val incidents = directories.asSequence()
                // Convert each directory into a pair of its session directory to its start time
                .map { sessionDir -> extractSessionStartTime(sessionDir) }
                // For the sessions that don't have a start time, mark them as "migrated" and
                // exclude them from the sequence
                .onEach { session -> markTimelessSessionMigrated(session) }
                .filterNot { (_, startTime) -> startTime == null }
                .sortedByDescending { (_, startTime) -> startTime }
                .onEach { (sessionDir, startTime) ->
                    logVerbose("BG ANRs-> Session ${sessionDir.name} started at $startTime")
                }
                // Look for an exit info that happened before the session ended
                .onEach { session -> validateSession(ctx, session, sessionEndTime) }
                .onEach { (_, startTime) -> startTime?.let { sessionEndTime = it } }
                // Turn every validated session into an ANR incident
                .mapNotNull { (sessionDir, _) -> createAnrIncident(ctx, sessionDir) }
                .toList()
            // Sessions with no start time and sessions with no incident are still listed, so the
            // caller can treat them as migrated too.
            MigrationResult(incidents, directories.map { it.name })
        }.getOrLogError(
            MigrationResult(emptyList(), directories.map { it.name }),
            "Failed to migrate Background ANRs",
            false
        )
    }

    private fun createBaselineFile(sessionDir: File) {
        runCatching {
            logVerbose("BG ANRs-> Creating baseline file for session ${sessionDir.name}")
            BgAnrCacheDirectory.getBaselineTraceFile(sessionDir)
        }.runOrLog("BG ANRs-> Couldn't create baseline file for current session.")
    }

    private fun extractSessionStartTime(sessionDir: File): Pair<File, Long?> =
        runCatching {
            val sessionStartTimeFile = SessionCacheFiles.sessionFiles.getSessionStartTimeFile(sessionDir)
            // The start time comes from the marker's file name, so a file named "1234-sst" gives
            // 1234. A missing file or a name that isn't a number gives null.
            val sessionStartTimeMillis = sessionStartTimeFile?.name?.removeSuffix("-sst")?.toLongOrNull()
            Pair(sessionDir, sessionStartTimeMillis)
        }.getOrLogError(Pair(sessionDir, null), "BG ANRs-> Couldn't extract session start time")

    private fun markTimelessSessionMigrated(session: Pair<File, Long?>) {
        runCatching {
            val sessionDir = session.first
            // runCatching is inline, so this return leaves the whole function and sessions that
            // have a start time are left as they are.
            if (session.second != null) return

            // Without a start time, exit records can't be matched to the session, so its baseline
            // is retired so that later launches skip it.
            BgAnrCacheDirectory.findBaselineTraceFile(sessionDir)?.rename("trace-mig.txt")
            logVerbose("BG ANRs-> Session ${sessionDir.name} marked as migrated (no start time available)")
        }.runOrLog("BG ANRs-> Couldn't mark timeless session as migrated")
    }

    internal fun validateSession(ctx: Context, session: Pair<File, Long?>, sessionEndTime: Long) {
        val (sessionDir, sessionStartTime) = session
        val trace = runCatching {
            BgAnrCacheDirectory.findBaselineTraceFile(sessionDir)
        }.getOrLogError(null, "BG ANRs-> Error while searching for baseline file") ?: return

        val validation = runCatching {
            val mappedInfo = exitInfoExtractor.extract(ctx, requireNotNull(sessionStartTime)).infoList
            logVerbose("BG ANRs-> Reasonable Info for session ${sessionDir.name} $mappedInfo")
            // Only the last record in the extractor's list that is stamped before this session's
            // end counts, so an exit from a newer session isn't pinned on this one.
            val prominentInfo = mappedInfo.lastOrNull { it.timestamp < sessionEndTime }
            logVerbose("BG ANRs-> Prominent info for session ${sessionDir.name} $prominentInfo")

            // All three checks must pass: the exit was an ANR, it was not in the foreground, and
            // its trace matches this session's baseline file. Otherwise the session is just marked
            // migrated.
            prominentInfo
                ?.takeIf { it.isAnr() && !it.isForeground() }
                ?.takeIf { isIncidentInFile(trace, it) }
                ?.also {
                    logVerbose("BG ANRs-> An incident detected for session ${sessionDir.name}")
                    trace.rename("trace-vld.txt")
                }
                ?: run {
                    logVerbose("BG ANRs-> No incidents detected for session ${sessionDir.name}")
                    trace.rename("trace-mig.txt")
                }
        }.runOrLog("BG ANRs-> Couldn't validate session")

        // Any failure retires the baseline. Without this, the same broken session would be retried
        // on every launch.
        if (validation.exceptionOrNull() != null) {
            // To avoid migrating the same files for each launch if something breaks down
            trace.rename("trace-mig.txt")
        }
    }

    private fun isIncidentInFile(file: File, exitInfo: ExitInfo) =
        exitInfo.matchesTrace(IncidentFileMatcher(file))

    private fun createAnrIncident(ctx: Context, sessionDir: File): BgAnr? {
        // Only sessions whose baseline was renamed to the validated name during validateSession
        // reach incident creation.
        val trace = runCatching {
            BgAnrCacheDirectory.findValidatedTraceFile(sessionDir)
        }.getOrLogError(null, "BG ANRs-> Error while searching for validated trace file") ?: return null

        return runCatching {
            val state = readSnapshotState(sessionDir)
            val spans = state?.let { reproScreenshotsDir.getOldSpanDir(it) }
            FileAnrIncidentFactory().create(
                ctx,
                FileInputStream(trace),
                state,
                IncidentMetadata.Factory.create(),
                sessionDir.name,
                spans
            )?.also {
                // The trace is retired only after the factory returns an incident, and that
                // incident is then stored.
                it.setProcessStatus(1)
                trace.rename("trace-mig.txt")
                AnrInternal.store(it)
                logVerbose("BG ANRs-> Session ${sessionDir.name} migrated")
            }
        }.onFailure {
            // If creation throws, the validated trace is retired so the same failure doesn't
            // repeat on the next launch.
            trace.rename("trace-mig.txt")
        }.getOrLogError(null, "BG ANRs-> Error while creating Anr incident.")
    }

    // Prefers the current snapshot file and falls back to the old one
    private fun findSnapshotFile(sessionDir: File): File? =
        StateSnapshotCaptor.getSnapshotFile(sessionDir).takeIf { it.exists() }
            ?: StateSnapshotCaptor.getOldSnapshotFile(sessionDir).takeIf { it.exists() }

    private fun readSnapshotState(sessionDir: File): State? =
        findSnapshotFile(sessionDir)?.let { snapshotFile ->
            runCatching {
                // Any read or deserialization error gives null, and so does an object that isn't a
                // State, so the incident is then built without a snapshot state or spans.
                ObjectInputStream(FileInputStream(snapshotFile)).use { input -> input.readObject() as? State }
            }.getOrNull()
        }
}
