// Stand-ins for Instabug's background-ANR incident and the factory that builds one from an ANR trace.
package com.instabug.anr.model

import android.content.Context
import com.instabug.bganr.TraceParser
import com.instabug.commons.models.Incident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.library.model.State
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream

class BgAnr(
    val mainThreadData: JSONObject,
    val threadsData: JSONArray,
    val state: State?,
    override val metadata: IncidentMetadata,
    override val sessionId: String,
    val spansDir: File?
) : Incident {

    override val type = Incident.Type.BG_ANR

    /** 1: ready to be sent. */
    var processStatus = 0
        private set

    fun setProcessStatus(status: Int) {
        processStatus = status
    }
}

class FileAnrIncidentFactory {

    /** Parses the trace into the crashing (main) thread and the other threads; null when no thread was found. */
    fun create(
        ctx: Context,
        trace: InputStream,
        state: State?,
        metadata: IncidentMetadata,
        sessionId: String,
        spansDir: File?
    ): BgAnr? = trace.use {
        val (mainThread, threads) = TraceParser().parse(it, MESSAGE, EXCEPTION)
        (threads as JSONArray).takeIf { t -> t.length() > 0 }
            ?.let { t -> BgAnr(mainThread as JSONObject, t, state, metadata, sessionId, spansDir) }
    }

    private companion object {
        const val MESSAGE = "Background ANR"
        const val EXCEPTION = "BgANRError: Application Not Responding in the background"
    }
}
