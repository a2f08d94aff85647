/*
 * Serves a cached entry only while its file is younger than the caller's maxCacheAge, measured
 * from the file's last write. putCachedData stores the bytes, getCachedData reads them back and
 * deletes the entry on any read failure, and the two invalidate methods remove one file or a whole
 * subdirectory. All errors are logged and swallowed, so callers only ever see data, null or no
 * result.
 */
package com.ralrador.ralrador.tools

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

// Cache entries are stored gzip-compressed under the app's cache directory.
object Cache {
    private const val WEEK = 7 * 24 * 60 * 60 * 1000L
    private const val MONTH = 30 * 24 * 60 * 60 * 1000L
    /**
     * 360 days in milliseconds (12 × 30-day months), for use as a maxCacheAge.
     */
    val YEAR = MONTH * 12

    fun getCachedData(context: Context, key: String, maxCacheAge: Long): ByteArray? {
        val cacheDir = context.cacheDir
        var stream: FileInputStream? = null
        var file: File? = null
        try {
            val currentTime = System.currentTimeMillis()
            file = File(cacheDir, key)
            // The age test is strict, so a maxCacheAge of 0 or less never returns data; for
            // example, a file written 5 000 ms ago with maxCacheAge 5 000 counts as expired.
            if (file.exists() && (currentTime - file.lastModified()) < maxCacheAge) {
                stream = FileInputStream(file)
                val input = GZIPInputStream(stream)
                Log.i("Cache", "loaded cached data $key")
                // The whole decompressed entry is read into memory at once; closing the gzip
                // stream releases its inflater.
                return input.use { it.readBytes() }
            }
            return null
        } catch (e: Exception) {
            // An unreadable entry is dropped so it gets rebuilt next time
            file?.delete()
            // Any exception, including a corrupt gzip stream, ends here and yields null instead of
            // throwing.
            invalidateCache(context, key)
            context.logException(e)
            Log.e("Cache", "Cache error", e)
            return null
        } finally {
            // The file stream is closed also when the gzip header can't be read.
            stream?.close()
        }

    }

    fun invalidateCache(context: Context, key: String) {
        val cacheDir = context.cacheDir
        try {
            File(cacheDir, key).delete()
        } catch (e: Exception) {
            Log.w("Cache", "Invalidate Cache error", e)
        }
    }

    fun invalidateCacheDir(context: Context, dir: String) {
        val cacheDir = context.cacheDir
        try {
            val file = File(cacheDir, dir)
            if (file.isDirectory) {
                // Removes every entry whose key starts with this directory name, since keys
                // containing separators become nested files.
                file.deleteRecursively()
            }
        } catch (e: Exception) {
            context.logException(e)
            Log.e("Cache", "invalidateCacheDir ", e)
        }

    }

    fun putCachedData(context: Context, key: String, data: ByteArray) {
        val cacheDir = context.cacheDir
        var out: GZIPOutputStream? = null
        var output: FileOutputStream? = null
        try {
            val file = File(cacheDir, key)
            // Keys may contain path separators, so parent directories are created first to place
            // an entry such as "dir/name".
            file.parentFile?.mkdirs()
            // Opening the stream truncates any existing entry, and the write also resets
            // lastModified, which restarts its age.
            output = FileOutputStream(file)
            out = GZIPOutputStream(output)
            out.write(data)
        } catch (e: Exception) {
            context.logException(e)
            Log.e("Cache", "putCachedUrl ", e)
        } finally {
            // The gzip stream is closed first so its trailer reaches the file before the
            // underlying stream is closed.
            out?.close()
            output?.close()
        }
    }
}
