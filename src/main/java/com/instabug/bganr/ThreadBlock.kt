/*
 * Turns one thread block of an ANR-style trace into JSON. A header regex anchored at the block's
 * start yields name, priority, tid and state, and a frame regex lazily scans each "  at ..." line.
 * toJson caps the frames and reports how many were dropped, while toErrorJson adds an error object
 * with an uncapped trace and the top frame's location. Parse failures are swallowed, so unmatched
 * parts just leave their keys out.
 */
package com.instabug.bganr

import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import java.util.regex.Pattern

@VisibleForTesting
class ThreadBlock(private val threadBlock: String) {

    /**
     * First frame's location, always with a colon part: "Main.java:10" stays as is, "Native
     * Method" becomes "Native Method:-2", and other colon-free text gets ":-1"; null when there
     * are no frames.
     */
    private fun topFrameLocation(): String? {
        return stackFrames().firstOrNull()?.second?.run {
            if (this.matches(Regex("(.*):(.*)")))
                this
            else
                "$this:" + if (this.equals("Native Method", true))
                    "-2"
                else
                    "-1"
        }
    }

    // [<frame>:tabulation + location]
    private fun stackFrames(): Sequence<Pair<String, String>> {
        return sequence<Pair<String, String>> {
            // Group 2 is the text in the line's last parentheses, e.g. "Main.java:10"; each call
            // rescans the block with a fresh matcher and stops quietly on any exception.
            val COMPILED_PATTERN = Pattern.compile(" {2}at (.*\\((.*)\\))")
            val matcher = COMPILED_PATTERN.matcher(threadBlock)
            try {
                while (matcher.find()) {
                    val fullMatch = String.format("\t at %s\n", matcher.group(1))
                    val locationMatch = matcher.group(2)
                    yield(Pair(fullMatch, locationMatch))
                }
            } catch (e: Exception) {
            }
        }
    }

    private val attrsMatcher by lazy {
        val attrsGroups =
            "\"(.*)\"(?: daemon)*(?: prio=(\\d+))*(?: tid=(\\d+))*"
        val state = "(?: ([a-zA-Z]+))*(?: .*)*"
        val COMPILED_PATTERN = Pattern.compile("^$attrsGroups$state")
        // Only the header line can match; if find() fails, group() throws and the getters below
        // fall back to false.
        return@lazy COMPILED_PATTERN.matcher(threadBlock).apply { find() }
    }

    val isMainThread: Boolean
        get() = runCatching {
            attrsMatcher.group(1)?.equals("main", true) ?: false
        }.getOrDefault(false)

    val isTerminated: Boolean
        get() = runCatching {
            // Group 4 is the state word after tid, compared case-insensitively to TERMINATED.
            attrsMatcher.group(4)?.equals(Thread.State.TERMINATED.name, true) ?: false
        }.getOrDefault(false)

    fun toJson(isOnCrashedProcess: Boolean, maxStackedFramesCount: Int): JSONObject {
        return JSONObject().run {
            val threadJson = buildThreadInfo()
            val (stackTrace, droppedCount) = buildStackTrace(maxStackedFramesCount)
            // Main is reported only for the crashed process.
            threadJson.put("isMain", isMainThread && isOnCrashedProcess)
            threadJson.put("isCrashing", false)
            threadJson.put("stackTrace", stackTrace)
            threadJson.put("droppedFrames", droppedCount)
            put("thread", threadJson)
        }
    }

    // error-type log.
    fun toErrorJson(logCondition: String, errorType: String): JSONObject {
        return JSONObject().run {
            put("thread", buildThreadInfo())
            put("error", JSONObject().apply {
                put("name", logCondition)
                put("exception", errorType)
                put(
                    "stackTrace",
                    buildStackTrace(maxStackedFrames = Int.MAX_VALUE, errorType).first
                )
                topFrameLocation()?.let { put("location", it) }
            })
        }
    }

    /**
     * Builds Instabug-compatible {@code JSONObject} for the thread's information.
     * Example: {
     *   "threadName": "main",
     *   "threadPriority": 9,
     *   "threadId": 5,
     *   "threadState": "Running",
     *   "threadGroup": { "name": "main" }
     * }
     */
    private fun buildThreadInfo() = JSONObject().apply {
        Pattern.compile("^\"(.*)\"(?: daemon)*(?: prio=(\\d+))*(?: tid=(\\d+))*(?: ([a-zA-Z]+))*(?: .*)*")
            .matcher(threadBlock).apply { find() }.run {
                // Keys are put only for matched, parsable groups; a failed header match makes
                // group() throw, which runCatching absorbs.
                runCatching {
                    group(1)?.let { put("threadName", it) }
                    group(3)?.toLongOrNull()?.let { put("threadId", it) }
                    group(2)?.toIntOrNull()?.let { put("threadPriority", it) }
                    group(4)?.let { put("threadState", it) }
                }
            }
        val COMPILED_PATTERN = Pattern.compile("group=\"(.*)\"")
        val matcher = COMPILED_PATTERN.matcher(threadBlock).apply { find() }
        // The greedy group runs to the line's last quote; with no match, threadGroup is left out.
        runCatching {
            val threadGroup = matcher.group(1)?.let {
                JSONObject().apply { put("name", it) }
            }
            put("threadGroup", threadGroup)
        }
    }

    /**
     * Builds the stack trace text, one tab-prefixed frame per line, along with
     * the count of frames dropped beyond the given limit.
     */
    private fun buildStackTrace(maxStackedFrames: Int, errorType: String? = null): Pair<String, Int> {
        var originalStackFramesCount = 0

        val stackTrace = StringBuilder().apply {
            errorType?.let {
                append(it)
                appendLine()
            }
            stackFrames()
                .onEach { originalStackFramesCount++ }
                .filter {
                    // onEach counts before this filter, so only the first maxStackedFrames frames
                    // pass while the whole sequence is still counted.
                    originalStackFramesCount <= maxStackedFrames
                }
                .forEach { append(it.first) }
        }

        // E.g. 12 frames with a cap of 10 drop 2; uncapped calls give a negative difference,
        // clamped to 0.
        val droppedCount = originalStackFramesCount - maxStackedFrames
        val safeDroppedCount = if (droppedCount > 0) droppedCount else 0

        return stackTrace.toString() to safeDroppedCount
    }
}
