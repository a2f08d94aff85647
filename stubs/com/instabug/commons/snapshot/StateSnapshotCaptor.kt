// Stand-ins for Instabug's state snapshot capture: a captor writes the running session's State into its session folder.
package com.instabug.commons.snapshot

import com.instabug.commons.di.CommonsLocator
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.State
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectOutputStream

/** A capturing job registered under a feature id. */
interface Captor {
    fun start()
    fun shutdown()
}

class StateSnapshotCaptor : Captor {

    override fun start() {
        val session = InstabugCore.getRunningSession() ?: return
        val sessionDir = CommonsLocator.getCrashesCacheDir().currentSessionDirectory ?: return
        ObjectOutputStream(FileOutputStream(getSnapshotFile(sessionDir))).use { it.writeObject(State(session.id)) }
    }

    override fun shutdown() = Unit

    class Factory : () -> Captor {
        override fun invoke(): Captor = StateSnapshotCaptor()
    }

    companion object {
        fun getSnapshotFile(sessionDir: File) = File(sessionDir, "snapshot")

        fun getOldSnapshotFile(sessionDir: File) = File(sessionDir, "snapshot-old")
    }
}

class CaptorsRegistry {

    private val captors = mutableMapOf<Int, Captor>()

    @Synchronized
    fun start(id: Int, factory: () -> Captor) {
        if (id in captors) return
        captors[id] = factory().also { it.start() }
    }

    /** Stops the captor registered under [id]; [reason] says why. */
    @Synchronized
    fun stop(id: Int, reason: Int) {
        captors.remove(id)?.shutdown()
    }
}

/** Renames the file within its folder. */
fun File.rename(newName: String): File =
    File(parentFile, newName).also { renameTo(it) }
