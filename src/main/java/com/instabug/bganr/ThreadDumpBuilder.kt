package com.instabug.bganr

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds thread dump data for an ANR crash.
 *
 * The crashing thread is always kept, terminated threads are only counted and the number of
 * kept threads is limited to [maxThreads]. Produces the crash thread JSON and the threads array.
 */
internal class ThreadDumpBuilder(
    private val maxThreads: Int,
    private val maxStackThreads: Int,
    private val message: String,
    private val exception: String
) {

    private var foundCrashingThread = false
    private val threads = JSONArray()
    private var crashThread = JSONObject()
    private var totalThreadCount = 0
    private var terminatedThreadCount = 0

    // Reserve one slot for the crashing thread until it has been added.
    private fun hasEnoughThreads(): Boolean {
        // Until the crashing thread arrives, one slot stays free; with maxThreads 5, only 4 other
        // threads are kept before it.
        val maxAllowed = if (foundCrashingThread) maxThreads else maxThreads - 1
        return threads.length() >= maxAllowed
    }

    fun addThread(threadObject: ThreadBlock) {
        totalThreadCount++

        val crashedThread = threadObject.isMainThread && !foundCrashingThread
        if (threadObject.isTerminated && !crashedThread) {
            terminatedThreadCount++
            return
        }

        if (!crashedThread && hasEnoughThreads()) return
        // Threads added before the crashing thread, and the crashing thread itself, get the flag
        // set to true.
        threads.put(threadObject.toJson(!foundCrashingThread, maxStackThreads))

        if (!crashedThread) return

        crashThread = threadObject.toErrorJson(message, exception)
        foundCrashingThread = true
    }

    fun build(): Pair<JSONObject, JSONArray> {
        // Dropped threads are those neither terminated nor kept; e.g. 10 seen, 2 terminated, 5
        // kept gives 3 dropped.
        val droppedThreads = totalThreadCount - terminatedThreadCount - threads.length()
        crashThread.put("droppedThreads", droppedThreads)
        crashThread.put("terminatedThreads", terminatedThreadCount)
        return crashThread to threads
    }
}
