// Stand-ins for Instabug's incident model: an incident of a session, with its metadata.
package com.instabug.commons.models

import java.util.UUID

interface Incident {
    val sessionId: String
    val metadata: IncidentMetadata
    val type: Type

    enum class Type { BG_ANR, ANR, FATAL_CRASH, TERMINATION }
}

class IncidentMetadata(val uuid: String) {
    object Factory {
        fun create() = IncidentMetadata(UUID.randomUUID().toString())
    }
}
