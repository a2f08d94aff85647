package com.instabug.library.instacapture.screenshot.pixelcopy;

import android.os.Handler;
import android.os.HandlerThread;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Holds one lazily created handler thread shared by all window copy callbacks.
 */
public final class PixelCopyThreads {
    public static final PixelCopyThreads instance = new PixelCopyThreads();

    /**
     * Thread and handler are created on first use and kept for the life of the process.
     */
    private static final Lazy handlerThreadLazy = LazyKt.lazy(PixelCopyThreadFactory.INSTANCE);

    private static final Lazy handlerLazy = LazyKt.lazy(PixelCopyHandlerFactory.INSTANCE);

    private PixelCopyThreads() {
    }

    public static final HandlerThread getHandlerThread(PixelCopyThreads $this) {
        return $this.getThread();
    }

    private final HandlerThread getThread() {
        return (HandlerThread) handlerThreadLazy.getValue();
    }

    public static final Handler getHandler() {
        return (Handler) handlerLazy.getValue();
    }
}
