/*
 * Gives ActivityLifecycleListener an empty extension function for each of six activity lifecycle
 * callbacks, so calling any of them does nothing. In Kotlin, a member function with the same
 * signature always wins over an extension in a call, so these bodies run only when the receiver's
 * type has no such member.
 */
package com.instabug.library.internal.lifecycle

import android.app.Activity
import android.os.Bundle

/**
 * Default no-op implementations for [ActivityLifecycleListener].
 */
internal fun ActivityLifecycleListener.onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    // no-op
}

internal fun ActivityLifecycleListener.onActivityStarted(activity: Activity) {
    // no-op
}

internal fun ActivityLifecycleListener.onActivityResumed(activity: Activity) {
    // no-op
}

internal fun ActivityLifecycleListener.onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    // no-op
}

internal fun ActivityLifecycleListener.onActivityPaused(activity: Activity) {
    // no-op
}

internal fun ActivityLifecycleListener.onActivityStopped(activity: Activity) {
    // no-op
}
