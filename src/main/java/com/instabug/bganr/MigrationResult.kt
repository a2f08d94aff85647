package com.instabug.bganr

import com.instabug.commons.models.Incident

/** Incidents found while migrating sessions, along with the migrated sessions. */
data class MigrationResult(
    val incidents: List<Incident>,
    val migratedSessions: List<String>
)
