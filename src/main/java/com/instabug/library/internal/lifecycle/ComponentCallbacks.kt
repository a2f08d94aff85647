package com.instabug.library.internal.lifecycle

import android.content.res.Configuration

/**
 * Default no-op implementations for [ComponentCallbacksListener].
 */
internal fun ComponentCallbacksListener.onConfigurationChanged(newConfig: Configuration) {
    // no-op
}

/**
 * Implementers that do not free memory can leave this empty.
 */
internal fun ComponentCallbacksListener.onLowMemory() {
    // no-op
}
