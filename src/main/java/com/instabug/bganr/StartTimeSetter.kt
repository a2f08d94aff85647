/*
 * Callback that stores a pair's second value into a shared long holder, throwing
 * IllegalArgumentException when that value is null.
 */
package com.instabug.bganr

import kotlin.jvm.internal.Ref

/**
 * setter for dirAndStartTime's start time
 */
private class StartTimeSetter(
    private val startTime: Ref.LongRef
) : ((Pair<*, Long?>) -> Unit) {
    override fun invoke(dirAndStartTime: Pair<*, Long?>) {
        startTime.element =
            requireNotNull(dirAndStartTime.second) { "Required value was null." }
    }
}
