package com.instabug.bganr

import java.io.InputStream

class TraceParser {

    /**
     * Parses a thread dump in a single streaming pass, without buffering the whole
     * text in memory, using the default limits.
     */
    fun parse(
        traceStream: InputStream,
        message: String,
        exception: String
    ): Pair<*, *> = parseTraceWithLimits(traceStream, message, exception)

    /** Parses a thread dump with the given limits. */
    fun parseTraceWithLimits(
        traceStream: InputStream,
        message: String,
        exception: String,
        maxThreads: Int = 200,
        maxStackThreads: Int = 100
    ): Pair<*, *> {
        // Collects parsed threads and applies the limits, 200 threads and 100 stack threads by
        // default.
        val threadDumpBuilder = ThreadDumpBuilder(
            maxThreads,
            maxStackThreads,
            message,
            exception
        )
        // Blank blocks are dropped before they become ThreadBlock records, so they never count
        // toward the limits. The trace's header, thread count line and end marker are left out.
        TraceLinesProducer(traceStream, ThreadBlockReader())
            .produce()
            .filterNot(String::isBlank)
            .map(::ThreadBlock)
            .forEach { record ->
                threadDumpBuilder.addThread(record)
            }

        return threadDumpBuilder.build()
    }
}
