// Stand-ins for TraceLinesProducer's missing helpers: the header lines before the first thread, and the block line collector.
package com.instabug.bganr

/** Lines before the first thread block (process header, "Cmd line:", build info...). */
internal object LeadingLinePredicate {
    fun matches(line: String): Boolean = !line.startsWith("\"")
}

/** Adds each non-blank line to the thread block being built. */
internal class ThreadBlockLineListener(private val builder: StringBuilder) : (String) -> Unit {
    override fun invoke(line: String) {
        if (line.isNotBlank()) builder.appendLine(line)
    }
}
