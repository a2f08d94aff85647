package com.instabug.bganr

import androidx.annotation.VisibleForTesting
import java.io.InputStream

/**
 * Reads thread blocks of an ANR-like trace.
 *
 * For instance:
 * "main" prio=5 tid=1 Blocked
 * | group="main" sCount=1 ucsCount=0 flags=1 obj=0x72cd5680 self=0xb400006fa134fbc0
 * | sysTid=1806 nice=0 cgrp=default sched=0/0 handle=0x7954877478
 * | state=S schedstat=( 13602455602 33051029889 7879 ) utm=1256 stm=103 core=0 HZ=100
 * | stack=0x7fe6550000-0x7fe6552000 stackSize=8188KB
 * | held mutexes= "mutator lock"(shared held)
 *   at com.example.Main.main(Main.java:10)
 *   - waiting on <0x0128e5f7> (a java.lang.Object)
 *   - locked <0x0001226f> (a java.lang.Object)
 *
 * "Thread pool worker" prio=5 tid=1 Suspended
 * ...
 */
@VisibleForTesting
class ThreadBlockReader {

    /**
     * Based on the ANR trace InputStream, this function returns a
     * Sequence of blocks as in the ANR trace file format.
     *
     * Example:
     * [
     * """
     * "main" prio=5 tid=1 Blocked
     * | group="main" sCount=1 ucsCount=0 flags=1 obj=0x72cd5680 self=0xb400006fa134fbc0
     * ...
     *   at com.example.Main.main(Main.java:10)
     *   - waiting on <0x0128e5f7> (a java.lang.Object)
     *   - locked <0x0001226f> (a java.lang.Object)
     * """,
     * """
     * "worker" prio=5 tid=4 Blocked
     * | group="main" sCount=1 ucsCount=0 flags=1 obj=0x12d087d0 self=0xb400006d74693c00
     * ...
     *   at <cp>.app//com.example.Worker.run(Worker.java:253)
     *   - locked <0x0585c44a> (a java.lang.Object)
     *   at java.util.concurrent.ThreadPoolExecutor.runWorker(ThreadPoolExecutor.java:1137)
     *   - locked <0x0585c85b> (a java.lang.Object)
     * """
     * ]
     */
    fun readBlocks(traceStream: InputStream): Sequence<String> = sequence {
        // useLines closes the reader, and with it the stream, once iteration ends. constrainOnce
        // makes a second iteration throw, since the stream cannot be read again.
        traceStream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                yieldBlock(line)
                // yieldBlock runs before the append, so a blank line flushes the block built so
                // far and is never added to any block itself.
                if (line.isNotBlank()) threadBlockBuilder.appendLine(line)
            }
            // The last block ends with the stream, with or without a blank line after it.
            yieldBlock("")
        }
    }.constrainOnce()

    /**
     * This builder is shared by every readBlocks call on this instance. The sequence body only
     * runs when iterated, so it is already initialised by then.
     */
    internal val threadBlockBuilder = StringBuilder()

    /**
     * Yields the accumulated thread block once a blank line is reached,
     * then clears the builder for the next block.
     */
    internal suspend fun SequenceScope<String>.yieldBlock(line: String) {
        threadBlockBuilder.run {
            when {
                // Only a blank line (or the end of the stream, see readBlocks) ends a block.
                line.isBlank() -> {
                    yield(toString())
                    clear()
                }
            }
        }
    }
}
