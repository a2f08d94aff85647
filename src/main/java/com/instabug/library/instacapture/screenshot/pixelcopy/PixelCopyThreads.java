/*
 * Keeps process-wide lazy values for the handler thread and the handler used for PixelCopy
 * callbacks. Each is built by its factory on first access and then reused by every capture.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy;

import android.os.Handler;
import android.os.HandlerThread;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class PixelCopyThreads {

    /**
     * Kotlin's lazy(initializer) uses synchronized initialization, so concurrent first calls still
     * produce a single instance.
     */
    private static final Lazy handlerThreadLazy = LazyKt.lazy(PixelCopyThreadFactory.INSTANCE);

    private static final Lazy handlerLazy = LazyKt.lazy(PixelCopyHandlerFactory.INSTANCE);

    private PixelCopyThreads() {
    }

    public static HandlerThread getHandlerThread() {
        return (HandlerThread) handlerThreadLazy.getValue();
    }

    public static Handler getHandler() {
        return (Handler) handlerLazy.getValue();
    }
}
