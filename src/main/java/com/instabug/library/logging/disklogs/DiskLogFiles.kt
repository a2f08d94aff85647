package com.instabug.library.logging.disklogs

import android.text.format.DateUtils
import com.instabug.library.internal.resolver.ConfigResolver
import com.instabug.library.util.FileUtils
import com.instabug.library.util.TimeUtils
import java.io.File
import java.io.IOException

internal object DiskLogFiles {

    /**
     * Creates a new log file named after the current timestamp inside [parentDir].
     * @return the log file, or null if [parentDir] is null or creation fails.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createLogFile(parentDir: File?): File? {
        parentDir ?: return null
        // The name is the epoch millis at creation, which parseLogTimestamp and isLogFromToday
        // read back.
        val file = File("${parentDir.absolutePath}/${TimeUtils.currentTimeMillis()}.txt")
        // Two calls in the same millisecond resolve to the same path, so the existing file is
        // reused.
        if (file.exists()) return file
        return if (file.createNewFile()) file else null
    }

    /**
     * Deletes the oldest log file in [parentDir], sorted by last-modified ascending.
     */
    @JvmStatic
    fun deleteOldestLog(parentDir: File?) {
        val files = parentDir?.listFiles()
        if (files.isNullOrEmpty()) return
        val sorted = files.toMutableList()
        FileUtils.sortByLastModifiedAsc(sorted)
        // After the ascending sort, index 0 is the file modified longest ago.
        sorted[0].delete()
    }

    /**
     * Returns true when the size of [parentDir] has reached or exceeded the configured
     * maximum log size (defaults to 20000 if no config is present).
     */
    @JvmStatic
    fun isLogSizeExceeded(parentDir: File?): Boolean {
        parentDir ?: return false
        // The directory limit is 20000 by default, four times the per-file default of 5000.
        val threshold = ConfigResolver.getInstance().logLimitConfig?.maxLogSize ?: 20_000L
        return FileUtils.getSize(parentDir) >= threshold
    }

    /**
     * Returns true when the individual [file] has reached or exceeded the configured per-file
     * maximum size (defaults to 5000 if no config is present).
     */
    @JvmStatic
    fun isLogTooLarge(file: File): Boolean {
        val threshold = ConfigResolver.getInstance().logLimitConfig?.maxFileSize ?: 5_000L
        return FileUtils.getSize(file) >= threshold
    }

    /**
     * Extracts the epoch-millisecond timestamp encoded in the file name.
     * Returns -1 if the file is null or the name cannot be parsed as a [Long].
     */
    @JvmStatic
    fun parseLogTimestamp(file: File?): Long {
        file ?: return -1L
        return try {
            // A name such as "1700000000000.txt" gives 1700000000000. Any other name makes toLong
            // throw, and -1 is returned.
            file.name.replace(".txt", "").toLong()
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * Returns the most recently modified log file from [parentDir] if it was created today;
     * otherwise creates and returns a fresh one.
     */
    @JvmStatic
    fun getOrCreateTodayLog(parentDir: File?): File? {
        parentDir ?: return null
        val existing = parentDir.listFiles()
        if (!existing.isNullOrEmpty()) {
            val sorted = existing.toMutableList()
            FileUtils.sortByLastModifiedAsc(sorted)
            // Only the most recently modified file is checked. If it is from an earlier day, a new
            // file is created even when older files exist.
            if (isLogFromToday(sorted[sorted.lastIndex])) return sorted[sorted.lastIndex]
        }
        return createLogFile(parentDir)
    }

    /**
     * Returns true when the timestamp in the log file's name falls on today.
     */
    @JvmStatic
    fun isLogFromToday(file: File?): Boolean =
        file?.let { DateUtils.isToday(parseLogTimestamp(it)) } ?: false
}
