/*
 * Adapts a callback taking a directory paired with a start time, forwarding it with the shared
 * holder's current start time to validateSession.
 */
package com.instabug.bganr

import android.content.Context
import java.io.File
import kotlin.jvm.internal.Ref

private class DirStartTimeHandler(
    private val collector: AnrSessionMigrator,
    private val context: Context,
    private val startTime: Ref.LongRef
) : ((Pair<File, Long>) -> Unit) {
    override fun invoke(dirAndStartTime: Pair<File, Long>) {
        collector.validateSession(
            context,
            dirAndStartTime,
            startTime.element
        )
    }
}
