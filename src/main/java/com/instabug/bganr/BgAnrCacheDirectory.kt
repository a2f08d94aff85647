/*
 * Locates the bg_anr folder inside a session directory and resolves the baseline and validated
 * trace files within it. The instance methods follow the parent's current session and return null
 * when there is none. The companion functions work on any session directory passed in. Only
 * getBaselineTraceFile creates anything on disk. The find functions list existing children and
 * return null when the folder or file is absent or the listing fails.
 */
package com.instabug.bganr

import androidx.annotation.WorkerThread
import com.instabug.commons.caching.FileCacheDirectory
import com.instabug.commons.caching.SessionCacheDirectory
import java.io.File

class BgAnrCacheDirectory(
    private val parentDir: SessionCacheDirectory
) : FileCacheDirectory {

    @WorkerThread
    override fun getFileDirectory(): File? =
        parentDir.currentSessionDirectory?.let { sessionDir -> bgAnrDirectory(sessionDir) }

    @WorkerThread
    override fun deleteFileDir() {
        super.deleteFileDir()
    }

    /**
     * Resolves the BG ANR trace files on disk.
     */
    companion object BgAnrFiles {

        /** Returns the baseline trace file, creating it and its directory when missing. */
        fun getBaselineTraceFile(sessionDir: File): File {
            val directory = bgAnrDirectory(sessionDir)
            if (!directory.exists()) {
                directory.mkdirs()
            }
            // This name must match isBaselineTraceFile so that findBaselineTraceFile later returns
            // this same file.
            val traceFile = File("${directory.absolutePath}${File.separator}trace-bl.txt")
            if (!traceFile.exists()) {
                traceFile.createNewFile()
            }
            return traceFile
        }

        /**
         * Unlike bgAnrDirectory, this only returns a bg_anr entry that already exists and is a
         * directory.
         */
        fun findBgAnrDirectory(sessionDir: File): File? =
            sessionDir.listFiles { file -> file.isBgAnrDirectory() }?.firstOrNull()

        fun findBaselineTraceFile(sessionDir: File): File? =
            findBgAnrDirectory(sessionDir)
                ?.listFiles { file -> file.isBaselineTraceFile() }
                ?.firstOrNull()

        /**
         * Only looks for the file and never creates it, unlike getBaselineTraceFile.
         */
        fun findValidatedTraceFile(sessionDir: File): File? =
            findBgAnrDirectory(sessionDir)
                ?.listFiles { file -> file.isValidatedTraceFile() }
                ?.firstOrNull()

        /**
         * Builds the path only, so the returned File may not exist yet.
         */
        private fun bgAnrDirectory(sessionDir: File): File =
            File("${sessionDir.absolutePath}${File.separator}bg_anr")

        private fun File.isBgAnrDirectory(): Boolean =
            isDirectory && name == "bg_anr"

        private fun File.isBaselineTraceFile(): Boolean = name == "trace-bl.txt"

        private fun File.isValidatedTraceFile(): Boolean = name == "trace-vld.txt"
    }
}
