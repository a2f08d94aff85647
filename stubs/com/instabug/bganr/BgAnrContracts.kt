// Stand-ins for the BG-ANR module's own missing types: migrator and availability contracts, the availability preference, the trace matcher.
package com.instabug.bganr

import android.content.Context
import java.io.File
import java.io.InputStream

interface SessionMigrator {
    fun migrate(ctx: Context): MigrationResult
}

interface FeatureAvailability {
    var isAvailable: Boolean
    val isEnabled: Boolean
}

/** The persisted "BG ANRs available" flag: off until the features response says otherwise. */
internal fun bgAnrAvailabilitySpec(): Pair<String, Boolean> = "bg_anr_available" to false

/**
 * Copies the exit's ANR trace into the session's BG ANR trace file; matches when a trace was written.
 */
internal class IncidentFileMatcher(private val file: File) : (InputStream) -> Boolean {
    override fun invoke(trace: InputStream): Boolean =
        file.outputStream().use { out -> trace.copyTo(out) } > 0
}
