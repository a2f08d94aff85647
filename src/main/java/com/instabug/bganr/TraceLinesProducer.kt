package com.instabug.bganr

import java.io.InputStream

internal class TraceLinesProducer(
    private val stream: InputStream,
    private val owner: ThreadBlockReader
) {
    /**
     * Lazy sequence; the reader is closed once iteration finishes or the consumer stops early.
     */
    fun produce(): Sequence<String> = sequence {
        stream.bufferedReader(Charsets.UTF_8).use { reader ->
            reader.lineSequence()
                .dropWhile(LeadingLinePredicate::matches)
                // Stop at the trace footer; lines after it are not emitted.
                .takeWhile { line -> !END_MARKER.matches(line) }
                .filterNot { line -> THREADS_HEADER.matches(line) }
                .onEach(ThreadBlockLineListener(owner.threadBlockBuilder))
                .forEach { line ->
                    with(owner) { yieldBlock(line) }
                }
            // The last block ends with the trace or its end marker, with or without a blank line after it.
            with(owner) { yieldBlock("") }
        }
    }

    private companion object {
        /**
         * Footer such as "----- end 123 -----"; \d* also accepts an empty number.
         */
        private val END_MARKER = Regex("""----- end \d* -----""")
        /**
         * Thread count header, for example "DALVIK THREADS (42):", is filtered out so it never
         * reaches the block builder.
         */
        private val THREADS_HEADER = Regex("""DALVIK THREADS \(\d*\):""")
    }
}
