// Stand-ins for Instabug's session cache files: the "<start millis>-sst" file naming when a session started, and the old span folder of a state.
package com.instabug.commons.caching

import com.instabug.library.SpansCacheDirectory
import com.instabug.library.model.State
import java.io.File

class SessionCacheFiles {

    fun getSessionStartTimeFile(sessionDir: File): File? =
        sessionDir.listFiles { file -> file.name.endsWith("-sst") }?.firstOrNull()

    companion object {
        val sessionFiles = SessionCacheFiles()
    }
}

/** The span folder of the session the state was captured in, if it is still there. */
fun SpansCacheDirectory.getOldSpanDir(state: State): File? =
    fileDirectory?.let { File(it, state.sessionId) }?.takeIf { it.exists() }
