package com.instabug.bganr

/** Incidents found while migrating sessions, along with the migrated sessions. */
data class MigrationResult(
    val incidents: List<Any>,
    val migratedSessions: List<Any>
)
